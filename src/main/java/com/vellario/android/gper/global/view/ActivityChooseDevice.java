/*
 * Shows a screen with two choices and sends the user to one of two activities. onCreate sets the
 * layout, binds both RelativeLayouts to fields, then gives each a touch listener: pressing tints
 * it translucent black, and lifting restores white, starts that choice's activity and finishes
 * this one. The getters throw while a field is still null and the setters reject null, so the
 * fields are usable only after onCreate or an explicit set.
 */
package com.vellario.android.gper.global.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.vellario.android.gper.global.FinderGuideActivity;
import com.vellario.android.gper.global.InviteActivity;
import com.vellario.android.gper.global.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ActivityChooseDevice extends Activity {
    /**
     * Lazily created map from view id to found View, used only by the two cache methods below.
     */
    private HashMap _$_findViewCache;
    public RelativeLayout mBtnFinder;
    public RelativeLayout mBtnGper;

    public void _$_clearFindViewByIdCache() {
        HashMap cache = this._$_findViewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Creates the map on first use, then returns a cached View; a null lookup is stored, but
     * because a null entry looks the same as a missing one, the next call runs findViewById again.
     */
    public View _$_findCachedViewById(int id) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View cached = (View)this._$_findViewCache.get(id);
        View view = cached;
        if (cached == null) {
            view = this.findViewById(id);
            this._$_findViewCache.put(id, view);
        }

        return view;
    }

    /**
     * Throws an uninitialized-property exception instead of returning null, so callers get a clear
     * error if onCreate has not bound the button yet.
     */
    public final RelativeLayout getMBtnFinder() {
        RelativeLayout button = this.mBtnFinder;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnFinder");
        }

        return button;
    }

    public final RelativeLayout getMBtnGper() {
        RelativeLayout button = this.mBtnGper;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnGper");
        }

        return button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_choose_device);
        View view = this.findViewById(R.id.layout_gper);
        // Fails at once if the layout lacks this id, rather than leaving a null field to fail
        // later.
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_gper)");
        this.mBtnGper = (RelativeLayout)view;
        view = this.findViewById(R.id.layout_finder);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.layout_finder)");
        this.mBtnFinder = (RelativeLayout)view;
        RelativeLayout button = this.mBtnGper;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnGper");
        }

        // Darken while pressed; on release open the invite screen
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP; a null event leaves
                // action null, and it, like a move or cancel, changes nothing.
                Integer action = null;
                if (event != null) {
                    action = event.getAction();
                }

                if (action == null || action != 0) {
                    if (action != null && action == 1) {
                        ActivityChooseDevice.this.getMBtnGper().setBackgroundColor(Color.parseColor("#ffffff"));

                        Intent intent = new Intent(ActivityChooseDevice.this, InviteActivity.class);
                        ActivityChooseDevice.this.startActivity(intent);
                        // finish removes this screen, so pressing Back from the next screen does
                        // not return here.
                        ActivityChooseDevice.this.finish();
                    }
                } else {
                    ActivityChooseDevice.this.getMBtnGper().setBackgroundColor(Color.parseColor("#30000000"));
                }

                // Returning true consumes the down event, which is what makes the view deliver the
                // following up event to this listener.
                return true;
            }
        });
        button = this.mBtnFinder;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBtnFinder");
        }

        // Darken while pressed; on release open the finder guide
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Integer action = null;
                if (event != null) {
                    action = event.getAction();
                }

                if (action == null || action != 0) {
                    if (action != null && action == 1) {
                        ActivityChooseDevice.this.getMBtnFinder().setBackgroundColor(Color.parseColor("#ffffff"));

                        Intent intent = new Intent(ActivityChooseDevice.this, FinderGuideActivity.class);
                        ActivityChooseDevice.this.startActivity(intent);
                        ActivityChooseDevice.this.finish();
                    }
                } else {
                    ActivityChooseDevice.this.getMBtnFinder().setBackgroundColor(Color.parseColor("#30000000"));
                }

                return true;
            }
        });
    }

    public final void setMBtnFinder(RelativeLayout mBtnFinder) {
        // Rejects null with an exception, so the getter does not throw after a successful set.
        Intrinsics.checkNotNullParameter(mBtnFinder, "<set-?>");
        this.mBtnFinder = mBtnFinder;
    }

    public final void setMBtnGper(RelativeLayout mBtnGper) {
        Intrinsics.checkNotNullParameter(mBtnGper, "<set-?>");
        this.mBtnGper = mBtnGper;
    }
}
