/*
 * Holds one shop entry as plain package-private fields, filled elsewhere and read by
 * ShopItemAdapter when it binds a row.
 */
package com.vellario.android.gper.global;

/**
 * 아이템의 저장하기 위한 클래스
 */
class ShopItem {
    String itemType;
    int productType;
    int price;              // 가격
    int days;
    String title;
    String currency;
    String description;
    String code;
    String noticeUrl;
    String linkUrl;
    String imageFile;
}
