/*
 * Lists the non-blank lines of a UTF-8 asset file, one row each, under a title taken from the
 * "title" extra. Subclasses reuse the screen by assigning the three protected fields in their
 * constructor. That runs before onCreate reads them.
 */
package com.norrerix.yd;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 新闻列表：每行一条，读自随程序安装的 assets 文件；标题是主菜单传来的 "title"
 */
public class NewsList extends ListActivity {
    protected int layout = R.layout.newslist;
    protected int itemLayout = R.layout.news_item;
    protected String file = "news.txt";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        ((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        List<String> items = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(file), "UTF-8"));
            // Each line is trimmed and blank ones are dropped, so "  a  " becomes the row "a" and
            // an empty line adds no row.
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.trim().length() > 0) items.add(line.trim());
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each row is inflated from itemLayout, and its string goes into the view with id name.
        setListAdapter(new ArrayAdapter<String>(this, itemLayout, R.id.name, items));
    }
}
