/*
 * Shows one of three help texts, picked by the integer "code" extra, under a back button that
 * finishes the screen.
 */
package com.norrerix.yd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 帮助界面：extra "code" 为 1 时是参数查询说明，2 是参数设置说明，3 是离线地图说明
 */
public class Help extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Query help is the default, so it shows for a missing extra (read as 1), for code 1, and
        // for any code other than 2 or 3; code 7, for example, gives query help.
        int title = R.string.queryHelpTitle;
        int content = R.string.queryHelp;
        switch (getIntent().getIntExtra("code", 1)) {
        case 2:
            title = R.string.setHelpTitle;
            content = R.string.setHelp;
            break;
        case 3:
            title = R.string.offLineMapHelpTitle;
            content = R.string.offLineMapHelp;
            break;
        }
        ((TextView) findViewById(R.id.titleText)).setText(title);
        ((TextView) findViewById(R.id.helpContent)).setText(content);
    }
}
