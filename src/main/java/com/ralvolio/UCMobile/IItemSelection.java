/*
 * Callback through which ItemSelectionView hands over the entry the user tapped.
 */
package com.ralvolio.UCMobile;

interface IItemSelection {
    public void itemSelection(ItemSelectionView sender, ItemSelectionEntity selectedItem);
}
