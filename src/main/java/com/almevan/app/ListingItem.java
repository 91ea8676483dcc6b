package com.almevan.app;

/** Type of PublishActivity.editingItem, a field nothing reads or writes; it holds no state. */
public final class ListingItem {
}
