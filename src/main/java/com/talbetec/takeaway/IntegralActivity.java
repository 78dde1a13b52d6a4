/*
 * Displays the integral layout and adds no behaviour of its own beyond BaseActivity.
 */
package com.talbetec.takeaway;

import android.os.Bundle;

/**
 * 
 * 功能描述：积分页面<br>
 *
 */
public class IntegralActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integral);
    }
    
}
