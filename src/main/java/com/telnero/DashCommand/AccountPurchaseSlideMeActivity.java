package com.telnero.DashCommand;

/**
 * The purchase list for private label 4, which sells through the SlideMe store. The list itself
 * is the same as AccountPurchaseActivity's.
 */
public class AccountPurchaseSlideMeActivity extends AccountPurchaseActivity
{
}
