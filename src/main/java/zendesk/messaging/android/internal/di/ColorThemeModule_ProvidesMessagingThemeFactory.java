/*
 * Builds a MessagingTheme on request by pulling a context, messaging settings, and dark and light
 * user colors from four injected providers, then handing them to
 * ColorThemeModule.providesMessagingTheme. The static providesMessagingTheme lets callers supply
 * these arguments directly. get() resolves them from the providers on every call, so this factory
 * caches nothing.
 */
package zendesk.messaging.android.internal.di;

import U4.c_2;

import android.content.Context;

import dagger.internal.b_2;

import p4.a;

import zendesk.messaging.android.internal.model.MessagingTheme;

public final class ColorThemeModule_ProvidesMessagingThemeFactory implements b_2 {

    private final ColorThemeModule module;

    private final a contextProvider;

    private final a messagingSettingsProvider;

    private final a userDarkColorsProvider;

    private final a userLightColorsProvider;

    public ColorThemeModule_ProvidesMessagingThemeFactory(ColorThemeModule module, a contextProvider, a messagingSettingsProvider, a userDarkColorsProvider, a userLightColorsProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
        this.messagingSettingsProvider = messagingSettingsProvider;
        this.userDarkColorsProvider = userDarkColorsProvider;
        this.userLightColorsProvider = userLightColorsProvider;
    }

    public static ColorThemeModule_ProvidesMessagingThemeFactory create(ColorThemeModule module, a contextProvider, a messagingSettingsProvider, a userDarkColorsProvider, a userLightColorsProvider) {
        return new ColorThemeModule_ProvidesMessagingThemeFactory(module, contextProvider, messagingSettingsProvider, userDarkColorsProvider, userLightColorsProvider);
    }

    /**
     * Passes the theme to d5.a.p before returning it, so whatever that call enforces applies both
     * to get() and to direct callers.
     */
    public static MessagingTheme providesMessagingTheme(ColorThemeModule instance, Context context, U4.b_2 messagingSettings, c_2 userDarkColors, c_2 userLightColors) {
        MessagingTheme theme = instance.providesMessagingTheme(context, messagingSettings, userDarkColors, userLightColors);
        d5.a.p(theme);
        return theme;
    }

    @Override
    public MessagingTheme get() {
        // Each provider result is cast to its parameter type, so a provider that yields any other
        // type fails here with a ClassCastException.
        return providesMessagingTheme(module, (Context) contextProvider.get(), (U4.b_2) messagingSettingsProvider.get(), (c_2) userDarkColorsProvider.get(), (c_2) userLightColorsProvider.get());
    }
}
