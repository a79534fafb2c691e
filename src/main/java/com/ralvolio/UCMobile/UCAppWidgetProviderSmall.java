package com.ralvolio.UCMobile;

/**
 * Distinct provider class so a second widget size can be registered with the same behaviour.
 */
public class UCAppWidgetProviderSmall extends UCAppWidgetProvider
{
    /* This is a container for UCAppWidgetProvider */
}
