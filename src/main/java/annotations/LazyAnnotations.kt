/*
 * Gives a lazily mapped Annotations view of an owner's annotations, turning each one into a
 * descriptor once through a memoized JavaAnnotationMapper call. Lookups and iteration also add an
 * annotation found by JavaAnnotationMapper.findMappedJavaAnnotation.
 */
package annotations

import ae.a_2
import ae.d_2
import id.k_2
import je.FqName
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import ud.JavaAnnotationMapper

class LazyAnnotations(
    private val c: h_2,
    private val annotationOwner: d_2,
    private val includeParent: Boolean = false
) : Annotations {
    /**
     * Caches the mapping for each owner annotation, so repeated findAnnotation and iterator calls
     * reuse one descriptor; the mapping may yield null.
     */
    private val annotationCache =
        c.components.storageManager.createMemoizedFunctionWithNullableValues { annotation: a_2 ->
            JavaAnnotationMapper.mapOrResolveJavaAnnotation(annotation, c, includeParent)
        }

    // Falls back to the mapped Java annotation when the owner has no matching one
    override fun findAnnotation(fqName: FqName) =
        annotationOwner.i(fqName)?.let { annotationCache(it) }
            ?: JavaAnnotationMapper.findMappedJavaAnnotation(fqName, annotationOwner, c)

    /**
     * A javadoc deprecation flag alone makes this non-empty, even with no declared annotations.
     */
    override fun isEmpty() = annotationOwner.annotations.isEmpty() && !annotationOwner.isDeprecatedInJavaDoc

    /**
     * Yields each owner annotation's mapped descriptor in order, then the mapped annotation for
     * k_2.a_2.y; nulls from either source are dropped.
     */
    override fun iterator(): Iterator<AnnotationDescriptor> = (
            annotationOwner.annotations.asSequence().map { annotationCache(it) } +
                    JavaAnnotationMapper.findMappedJavaAnnotation(
                        k_2.a_2.y, annotationOwner, c
                    )
            ).filterNotNull().iterator()
}
