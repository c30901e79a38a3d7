/*
 * Holds a list row's profile image, type icon, new icon and name text views together.
 */
package com.vellario.android.gper.global;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder {

	ImageView profileImage;
	ImageView typeIcon;
	ImageView newIcon;
	TextView nameText;
}
