/*
 * Callback through which DialogNavigator reports the page number the user chose.
 */
package com.ralvolio.UCMobile;

interface IPageNavigation {
    public void pageNavigationSelected(int newPage);
}
