package com.dexafree.materialList.cards;

import android.view.View;

import com.dexafree.materialList.model.a_2;

/**
 * Stand-in for the card list library's button listener: called with the button and its card.
 */
public interface e {

    void a(View view, a_2 card);
}
