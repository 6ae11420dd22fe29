/*
 * Shows a list of six buttons, and each one asks the host activity, through TutorialListener, to
 * show a tutorial identified by a preference key. A click records in tncShown that a tutorial was
 * requested. The next back press then resets the title to the user-guide string, clears the flag
 * and reports the press as consumed; further presses return false. The save, restore and cancel
 * lifecycle methods do nothing, so the flag is not written to the saved bundle.
 */
package com.syviria.fans.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syviria.fans.R;
import com.syviria.fans.interfacz.BackPressable;
import com.syviria.fans.interfacz.TutorialListener;
import com.syviria.fans.util.LogUtil;

/**
 * Lists the tutorials that can be shown again
 */
public class MoreTutorialFragment extends ReloadableFragment
        implements BackPressable {
    private static final String TAG = MoreTutorialFragment.class.getSimpleName();

    /**
     * Set by any tutorial button whose click reached a TutorialListener; read and cleared by
     * onBackPressed.
     */
    private boolean tncShown = false;

    private LinearLayout btnDashboard;
    private LinearLayout btnCouponPager;
    private LinearLayout btnCouponList;
    private LinearLayout btnCouponDetail;
    private LinearLayout btnRedeem;
    private LinearLayout btnPunchard;

    @Override
    protected int getGAScreenId() {
        // Reports the same analytics screen id as MoreFragment.
        return R.string.ga_screen_more;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "onCreateView");
        View thisView = inflater.inflate(R.layout.activity_more_tutorial, null);

        return thisView;
    }

    @Override
    public void saveComponentValues(Bundle savedInstanceState) {
    }

    @Override
    public void restoreComponentValues(Bundle savedInstanceState) {
        // Nothing to restore here
    }

    @Override
    public void restoreApiData() {
        // Nothing to restore here
    }

    @Override
    public void cancelApi() {
    }

    @Override
    public void initComponents() {
        // This is the title that onBackPressed restores after a tutorial.
        setTitle(R.string.more_userguide);

        btnDashboard = (LinearLayout) findViewById(R.id.more_btn_dashboard);
        btnCouponPager = (LinearLayout) findViewById(R.id.more_btn_coupon_pager);
        btnCouponList = (LinearLayout) findViewById(R.id.more_btn_coupon_list);
        btnCouponDetail = (LinearLayout) findViewById(R.id.more_btn_coupon_detail);
        btnRedeem = (LinearLayout) findViewById(R.id.more_btn_redeem);
        btnPunchard = (LinearLayout) findViewById(R.id.more_btn_punchard);

        // Every button passes false as the second argument and differs only in the preference key;
        // this one uses PREF_TUT_DASHBOARD.
        btnDashboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof TutorialListener) {
                    // The flag is set only when the activity can show the tutorial, so a click
                    // under any other activity leaves back handling unchanged.
                    tncShown = true;
                    ((TutorialListener) thisActivity).showTutorial("PREF_TUT_DASHBOARD", false);
                }
            }
        });

        btnCouponPager.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof TutorialListener) {
                    tncShown = true;
                    ((TutorialListener) thisActivity).showTutorial("PREF_TUT_COUPON_PAGER", false);
                }
            }
        });

        btnCouponList.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof TutorialListener) {
                    tncShown = true;
                    ((TutorialListener) thisActivity).showTutorial("PREF_TUT_COUPON_LIST", false);
                }
            }
        });

        btnCouponDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof TutorialListener) {
                    tncShown = true;
                    ((TutorialListener) thisActivity).showTutorial("PREF_TUT_COUPON_DETAIL", false);
                }
            }
        });

        btnRedeem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof TutorialListener) {
                    tncShown = true;
                    ((TutorialListener) thisActivity).showTutorial("PREF_TUT_REDEEM", false);
                }
            }
        });

        btnPunchard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Activity thisActivity = getActivity();
                if (thisActivity != null && thisActivity instanceof TutorialListener) {
                    tncShown = true;
                    ((TutorialListener) thisActivity).showTutorial("PREF_TUT_PUNCHARD", false);
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        boolean consumed = false;
        // Consumes just the first back press after a tutorial request and resets the title. With
        // no request pending it returns false so the caller handles the press.
        if (tncShown) {
            setTitle(R.string.more_userguide);
            tncShown = false;

            consumed = true;
        }
        return consumed;
    }
}
