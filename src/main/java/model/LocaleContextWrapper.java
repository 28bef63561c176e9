package model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Gives an activity a base context whose resources use the chosen app language instead of the
 * device language. Also serves the callers that name it locale.LocaleContextWrapper.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * language is a code such as "de" or a tag such as "de-DE" / "de_DE". A null or empty code
     * leaves the context's own locale in place.
     */
    public static ContextWrapper wrap(Context context, String language) {
        if (language == null || language.trim().isEmpty())
            return new LocaleContextWrapper(context);

        Locale locale = Locale.forLanguageTag(language.trim().replace('_', '-'));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.setLocale(locale);
        }
        configuration.setLayoutDirection(locale);

        return new LocaleContextWrapper(context.createConfigurationContext(configuration));
    }
}
