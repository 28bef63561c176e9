/*
 * Builds the list of app units once, lazily on the first getInstance call, and keeps it in a
 * single shared Manager. readUnits walks the resource's start tags in order. Each unit tag opens a
 * new AppUnit and appends it, and the title, information, icon and language tags that follow fill
 * in that latest unit. A malformed resource fails the first getInstance call with an
 * IllegalStateException.
 */
package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.LocaleObj;
import com.bravolor.model.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app units the app knows, read once from its own resource res/xml/app_units.xml:
 * &lt;unit uid package type dictionaryType featured order&gt; holding &lt;title lang&gt;,
 * &lt;information lang&gt;, &lt;icon lang&gt; and &lt;language lang="1|2"&gt; texts.
 */
public class Manager {
    /**
     * Only the first getInstance call builds it; later calls return the same object whatever
     * context they pass.
     */
    private static Manager instance;

    private final List<AppUnit> units;

    private Manager(Context context) {
        // Callers share this one list, so it is wrapped to reject changes.
        units = Collections.unmodifiableList(readUnits(context));
    }

    public static synchronized Manager getInstance(Context context) {
        if (instance == null)
            instance = new Manager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return instance;
    }

    /** The units in the order the resource lists them. */
    public List<AppUnit> getAppUnitObjects() {
        return units;
    }

    private static List<AppUnit> readUnits(Context context) {
        List<AppUnit> result = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.app_units);
        try {
            AppUnit unit = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;

                String tag = parser.getName();
                // Text tags attach to the last unit opened; any that appear before the first unit
                // tag are skipped because unit is still null.
                if ("unit".equals(tag)) {
                    unit = new AppUnit();
                    unit.uid = attribute(parser, "uid", "");
                    unit.package_id = attribute(parser, "package", context.getPackageName());
                    unit.external_url = parser.getAttributeValue(null, "url");
                    // The fallbacks are AppUnit's own field defaults, so a unit without type stays
                    // DictionaryDatabase and one without dictionaryType stays Multilingual.
                    unit.type = Integer.parseInt(attribute(parser, "type", String.valueOf(unit.type)));
                    unit.dictionaryType = Integer.parseInt(attribute(parser, "dictionaryType", String.valueOf(unit.dictionaryType)));
                    unit.featured = Boolean.parseBoolean(attribute(parser, "featured", "false"));
                    // Without an order attribute, the unit takes its position in the list, so the
                    // third unit gets 2.
                    unit.orderId = Integer.parseInt(attribute(parser, "order", String.valueOf(result.size())));
                    result.add(unit);
                } else if (unit != null && ("title".equals(tag) || "information".equals(tag)
                        || "icon".equals(tag) || "language".equals(tag))) {
                    // A text without lang is stored under the English key, which LocaleObj.getData
                    // also falls back to.
                    String lang = attribute(parser, "lang", LocaleObj.FALLBACK_KEY);
                    // nextText leaves the parser on the matching end tag, and the loop's next()
                    // carries on from there.
                    String text = parser.nextText().trim();
                    switch (tag) {
                        case "title":
                            unit.title.put(lang, text);
                            break;
                        case "information":
                            // information, icon and language stay null unless the resource has at
                            // least one such tag for the unit.
                            if (unit.information == null)
                                unit.information = new LocaleObj();
                            unit.information.put(lang, text);
                            break;
                        case "icon":
                            if (unit.icon == null)
                                unit.icon = new LocaleObj();
                            unit.icon.put(lang, text);
                            break;
                        // Only "language" reaches this branch, because the enclosing condition
                        // admits just these four tags.
                        default:
                            if (unit.language == null)
                                unit.language = new LocaleObj();
                            unit.language.put(lang, text);
                            break;
                    }
                }
            }
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // A non-numeric type, dictionaryType or order value lands here as well as XML errors.
            throw new IllegalStateException("res/xml/app_units.xml is malformed", e);
        } finally {
            // Runs on both success and failure, so the parser is closed either way.
            parser.close();
        }
        return result;
    }

    private static String attribute(XmlResourceParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : defaultValue;
    }
}
