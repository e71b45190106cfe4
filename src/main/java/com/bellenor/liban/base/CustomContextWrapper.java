/*
 * Builds a context whose resources use a given locale. wrap copies the current configuration, sets
 * the locale on the copy, and returns a new wrapper around a configuration context made from it;
 * on API 24 and above it also replaces the process-wide default locale list.
 */
package com.bellenor.liban.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class CustomContextWrapper extends ContextWrapper {

    public CustomContextWrapper(Context base) {
        super(base);
    }

    public static CustomContextWrapper wrap(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = new LocaleList(locale);
            LocaleList.setDefault(list);
            config.setLocales(list);
        } else {
            config.setLocale(locale);
        }

        // Unwraps an earlier wrapper so repeated calls do not stack wrappers.
        if (context instanceof CustomContextWrapper) {
            context = ((CustomContextWrapper) context).getBaseContext();
        }

        context = context.createConfigurationContext(config);
        return new CustomContextWrapper(context);
    }

}
