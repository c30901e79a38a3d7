/*
 * Plain data holder for one purchasable or purchased item, read by both list adapters.
 */
package com.vellario.android.gper.global;

class ChargeItem
{
    String itemName;
    int amount;
    int bonusAmount;
    String priceText;
    int priceKrw;
    int discountRate;
    long buyDate;
}
