/*
 * Full-screen privacy consent page that blocks the back key and reports the choice through its
 * result code: 1001 for agree, 1002 for a final reject. The first reject does not finish. It
 * switches to a review view with another title and text, and relabels the buttons as review and
 * exit. Agreeing from that view returns to the first view instead of finishing. Links in the HTML
 * privacy string are wrapped in ClickableSpans that open the URL with ACTION_VIEW.
 */
package com.pelriren.geekgamer.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import c3.Logger;

import com.pelriren.geekgamer.global.R;

public class PrivacyDlgActivity extends Activity {
    private TextView title;
    private View tipsScroll;
    private TextView tipsText;
    private TextView tipsTextReview;
    private TextView agreeText;
    private TextView rejectText;
    /**
     * True while the second, review view is shown; it decides what each button does.
     */
    private boolean reviewing;

    /**
     * Parses the HTML, copies it into a mutable builder, then adds a clickable span over every
     * URLSpan's text range.
     */
    private CharSequence buildLinkText(String text) {
        CharSequence src = Html.fromHtml(text);
        SpannableStringBuilder builder = new SpannableStringBuilder(src);
        // 获取链接地址
        URLSpan[] urls = builder.getSpans(0, src.length(), URLSpan.class);
        for (URLSpan span : urls) {
            linkifyUrlSpan(builder, span);
        }
        return builder;
    }

    private void bindPrivacyText() {
        tipsText.setText(buildLinkText(getString(R.string.privacy_tips)));
        tipsText.setMovementMethod(LinkMovementMethod.getInstance()); // 点击链接需要设置
        agreeText.setOnClickListener(this::onAgreeClick);
        rejectText.setOnClickListener(this::onRejectClick);
    }

    private void findViews() {
        title = findViewById(R.id.tv_privacy_title);
        tipsScroll = findViewById(R.id.sv_privacy_tips);
        tipsText = findViewById(R.id.tv_privacy_tips);
        tipsTextReview = findViewById(R.id.tv_privacy_tips1);
        agreeText = findViewById(R.id.tv_privacy_agree);
        rejectText = findViewById(R.id.tv_privacy_reject);
    }

    /**
     * In review mode this only restores the first view and its button labels. Otherwise it returns
     * 1001 and closes.
     */
    private void onAgreeClick(View agree) {
        if (reviewing) {
            reviewing = false;
            title.setText(R.string.privacy_title);
            tipsScroll.setVisibility(View.VISIBLE);
            tipsTextReview.setVisibility(View.GONE);
            rejectText.setText(R.string.privacy_reject);
            agreeText.setText(R.string.privacy_agree);
        } else {
            setResult(1001);
            finish();
        }
    }

    /**
     * In review mode this returns 1002 and closes. Otherwise it switches to the review view and
     * relabels reject as exit and agree as review.
     */
    private void onRejectClick(View agree) {
        if (reviewing) {
            setResult(1002);
            finish();
        } else {
            reviewing = true;
            title.setText(R.string.privacy_title1);
            tipsScroll.setVisibility(View.GONE);
            tipsTextReview.setVisibility(View.VISIBLE);
            rejectText.setText(R.string.exit);
            agreeText.setText(R.string.privacy_review);
        }
    }

    /**
     * The new span reuses the URLSpan's start, end and flags so it covers exactly the linked text.
     */
    private void linkifyUrlSpan(SpannableStringBuilder builder, final URLSpan span) {
        int begin = builder.getSpanStart(span); // 链接对应的文字开始位置
        int end = builder.getSpanEnd(span); // 链接对应的文字结束位置
        int flag = builder.getSpanFlags(span);
        ClickableSpan click = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 打印网址
                Logger.debug("PrivacyDlgActivity", "URL-click: " + span.getURL());
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                // 创建Uri对象
                Uri uri = Uri.parse(span.getURL());
                // 设置 URI
                intent.setData(uri);
                // 打开浏览器
                startActivity(intent);
            }
        };
        // 设置可点击的链接
        builder.setSpan(click, begin, end, flag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_dlg);
        // Every new instance starts on the first view.
        reviewing = false;
        findViews();
        bindPrivacyText();
    }

    /**
     * 禁止back返回,防止dialog消失
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
