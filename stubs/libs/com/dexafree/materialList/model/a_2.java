package com.dexafree.materialList.model;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the card model of a material card list library that no registry serves: a card
 * that MaterialListView shows.
 */
public abstract class a_2 {

    public abstract View createView(Context context);
}
