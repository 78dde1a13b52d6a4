/*
 * Shows one dish passed in through the starting Intent and lets the user pick a quantity before
 * adding it to the cart. initData must run before initView, because the view setup reads the dish
 * name, price and detail, and the count that initData resets to 1. The plus and reduce buttons
 * change the count on the shared Dishes object and then call refreshDishesCount, which redraws the
 * count and the commit button's total. Committing writes the dish to the cart database directly
 * when no previous store was passed in or its id equals the current store's; otherwise a dialog
 * offers to empty the cart first.
 */
package com.talbetec.takeaway;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbetec.takeaway.db.CartDao;
import com.talbetec.takeaway.utils.DialogUtils;
import com.talbetec.takeaway.utils.MessageUtils;
import com.talbetec.takeaway.utils.PriceUtils;
import com.telvinor.domain.Dishes;
import com.telvinor.domain.Store;

/**
 * 
 * 功能描述：菜品详情展示
 *
 */
public class DishDetailActivity extends BaseActivity {

    /**
     * Intent extra keys; initData reads the store and dish extras back with getSerializableExtra
     * and casts them.
     */
    public static final String CURRENT_STORE = "current_store";

    public static final String LAST_STORE = "last_store";

    public static final String DISHES = "dishes";

    public static final String DISHES_DETAIL = "detail";
    
    private Button btnCommit;

    private Button btnPlus;

    private Button btnReduce;

    private TextView tvDetail;

    private TextView tvCount;

    private TextView tvPrice;

    private Dishes dishes;

    private Store currentStore;

    /**
     * Store of the dishes already in the cart, or null when the caller passed none; addToCart
     * compares it with currentStore by id.
     */
    private Store lastStore;

    /**
     * Database handle taken from the application object; CartDao reads and writes the cart through
     * it.
     */
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dish_detail);
        initData();
        initView();
    }

    /**
     * desc: 初始化控件、控件刷新<br>
     *
     */
    private void initView() {
        initTitleButton();
        TextView tvTitle = (TextView) findViewById(R.id.navigation)
            .findViewById(R.id.tv_navigation_title);
        if (dishes.getName().length() < 8) { // 如果名字的长度少于8个字母
            // 将确定按钮不可见
            getConfirmButton().setVisibility(View.INVISIBLE);
        }
        // The title is stretched between the left and right navigation buttons, centred, and cut
        // off with an ellipsis at its end, so a long dish name does not run under the buttons.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // 位于右侧按钮的左边
        params.addRule(RelativeLayout.LEFT_OF, R.id.btn_navigation_right);
        // 位于左侧按钮的右边
        params.addRule(RelativeLayout.RIGHT_OF, R.id.btn_navigation_left);
        tvTitle.setLayoutParams(params);
        tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        tvTitle.setText(dishes.getName());
        tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        getBackButton().setOnClickListener(mOnClickListener);
        showBackButton();
        tvCount = (TextView) findViewById(R.id.tv_dishes_count);
        tvDetail = (TextView) findViewById(R.id.tv_dishes_detail);
        tvPrice = (TextView) findViewById(R.id.tv_dishes_price);
        btnCommit = (Button) findViewById(R.id.btn_commit);
        btnPlus = (Button) findViewById(R.id.btn_plus);
        btnReduce = (Button) findViewById(R.id.btn_reduction);
        // The price is formatted by MessageUtils and followed by the price string resource as a
        // suffix.
        tvPrice.setText(MessageUtils.priceFormat(dishes.getPrice())
                + getString(R.string.price));
        tvDetail.setMaxLines(11);
        tvDetail.setText(dishes.getDishesDetail());
        setBackButtonText(R.string.back);

        // This must come after the views above are found, because it writes to tvCount and
        // btnCommit and may disable btnReduce.
        refreshDishesCount();
        btnReduce.setOnClickListener(mOnClickListener);
        btnPlus.setOnClickListener(mOnClickListener);
        btnCommit.setOnClickListener(mOnClickListener);
        
        
    }

    /**
     * One listener serves all four buttons and dispatches on view id; the left navigation button
     * closes the page without saving anything.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // 按钮点击事件
            case R.id.btn_plus:
                plus();
                break;
            case R.id.btn_reduction:
                reduce();
                break;
            case R.id.btn_commit:
                addToCart();
                break;
            case R.id.btn_navigation_left:
                finish();
                break;
            default:
                break;
            }
        }
    };

    /**
     * desc: 添加购物车事件<br>
     *
     */
    private void addToCart() {
        // 没有上家商家信息或商家一致，直接进行插入操作
        if (lastStore == null || lastStore.getId() == currentStore.getId()) {
            // The page closes only after the dish and its chosen count have been saved.
            CartDao.saveDishes(db, dishes, currentStore);
            finish();
        } else { // 两次Store不一致，进行提示
            buildClearCartDialog();
        }
    }

    private void initData() {
        // The dish extra must be present, since setCount is called on it at once; last_store may
        // be missing and then stays null, which addToCart treats like a matching store.
        lastStore = (Store) getIntent().getSerializableExtra(LAST_STORE);
        currentStore = (Store) getIntent().getSerializableExtra(CURRENT_STORE);
        dishes = (Dishes) getIntent().getSerializableExtra(DISHES);
        dishes.setCount(1);// 第一次跳转到该页面时，数量为1
        db = ((TakeAwayApplication) getApplication()).getDatabase();
    }

    /**
     * 刷新总价格
     */
    private void refreshDishesCount() {
        // Reduce is disabled at a count of 1, so the buttons cannot take the count below 1. It is
        // never re-enabled here, only in plus.
        if (dishes.getCount() == 1) {
            btnReduce.setEnabled(false);
        }
        tvCount.setText(dishes.getCount() + "");
        // The commit button shows the line total: PriceUtils.multiply combines price and count,
        // and MessageUtils.priceFormat formats the result into the add_to_cart string.
        btnCommit.setText(getString(R.string.add_to_cart,
                MessageUtils.priceFormat(PriceUtils.multiply(dishes.getPrice(),
                        dishes.getCount()))));
    }

    /**
     * 加号实现方法
     */
    private void plus() {
        dishes.setCount(dishes.getCount() + 1);
        refreshDishesCount();
        // After any plus the count is at least 2, so reduce is always enabled again here.
        if (!btnReduce.isEnabled()) {
            btnReduce.setEnabled(true);
        }
    }

    /**
     * 减号实现方法
     */
    private void reduce() {
        // No lower bound is checked here; this relies on refreshDishesCount disabling the button
        // once the count reaches 1.
        dishes.setCount(dishes.getCount() - 1);
        refreshDishesCount();
    }

    /**
     * desc: 当商家不一致时，弹出是否需要清空购物车页面<br>
     *
     */
    private void buildClearCartDialog() {
        // The negative button only dismisses. The positive button empties the whole cart table and
        // then saves this dish, so the cart ends up holding only items from the current store.
        DialogUtils.buildAlertDialog(context, R.string.prompt,
                R.string.store_error_msg, R.string.cancel,
                R.string.clear_cart_insert, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 清空原有数据
                        CartDao.deleteAll(((TakeAwayApplication) getApplication()) // 点击确定进行清空表格操作
                                .getDatabase());
                        // 插入新的菜品
                        CartDao.saveDishes(db, dishes, currentStore);
                        finish(); // 关闭当页面
                    }
                });
    }
}
