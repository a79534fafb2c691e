/*
 * Widget provider variant with no members of its own, so every callback behaves as in
 * UCAppWidgetProvider.
 */
package com.ralvolio.UCMobile;

public class UCAppWidgetProviderResize extends UCAppWidgetProvider
{
}
