/*
 * Picks a nullability qualifier from a set of candidates and wraps a qualifier with migration and
 * warning flags. selectNullability returns FORCE_FLEXIBILITY unchanged and otherwise hands the set
 * to selectBound, with NOT_NULL as the low bound and NULLABLE as the high one. selectBound
 * resolves warning-only requests itself.
 */
package app.nullability

import annotations.AnnotationNames
import types.TypeMarker
import typesystem.TypeSystemContext

fun TypeSystemContext.hasEnhancedNullability(type: TypeMarker) =
    hasAnnotation(type, AnnotationNames.ENHANCED_NULLABILITY_ANNOTATION)

fun createQualifier(
    qualifier: NullabilityQualifier?,
    typeQualifier: TypeQualifier?,
    isMigrationStatus: Boolean,
    isForWarningOnly: Boolean
) = if (isForWarningOnly && qualifier == NullabilityQualifier.NOT_NULL) {
    // The third argument is true only for a warning-only NOT_NULL qualifier; every other
    // combination, including a null qualifier, gets false.
    NullabilityQualifierWithMigrationStatus(qualifier, typeQualifier, true, isMigrationStatus)
} else {
    NullabilityQualifierWithMigrationStatus(qualifier, typeQualifier, false, isMigrationStatus)
}

fun Set<NullabilityQualifier>.selectNullability(
    annotationEnabled: NullabilityQualifier?,
    isForWarningOnly: Boolean
) = if (annotationEnabled != NullabilityQualifier.FORCE_FLEXIBILITY)
        selectBound(
            NullabilityQualifier.NOT_NULL,
            NullabilityQualifier.NULLABLE,
            annotationEnabled,
            isForWarningOnly
        )
    else NullabilityQualifier.FORCE_FLEXIBILITY

fun <T : Any> Set<T>.selectBound(
    low: T,
    high: T,
    annotationEnabled: T?,
    isForWarningOnly: Boolean
): T? =
    if (isForWarningOnly) {
        // When the set holds both bounds, the low one wins.
        val bound = when {
            contains(low) -> low
            contains(high) -> high
            else -> null
        }
        when {
            // Example: the set holds NOT_NULL and NULLABLE, annotationEnabled is NULLABLE and the
            // request is warning-only, so bound is NOT_NULL and the result is null rather than
            // either bound.
            bound == low && annotationEnabled == high -> null
            // With no enabled annotation, the bound found in the set is used, or null if the set
            // holds neither bound.
            annotationEnabled == null -> bound
            else -> annotationEnabled
        }
    } else {
        kotlin.collections.q_2.t0(
            if (annotationEnabled != null)
                kotlin.collections.q_2.H0(kotlin.collections.r0_2.m(this, annotationEnabled))
            else this
        )
    }
