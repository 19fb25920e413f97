/*
 * The game's launcher activity: hands itself and the app's services to SDKWrapper, which passes
 * them every lifecycle call from here on.
 */
package com.dramerio;

import android.os.Bundle;

import com.cocos.huawei.ad.HuaWeiAdService;
import com.cocos.lib.CocosActivity;
import com.cocos.service.SDKWrapper;
import com.dramerio.common.BackButtonService;
import com.dramerio.common.RatingService;

public class AppActivity extends CocosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKWrapper.shared().init(this, new HuaWeiAdService(), new BackButtonService(), new RatingService());
    }
}
