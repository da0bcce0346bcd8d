/*
 * Builds the about screen, where a radio group flips a view switcher between two HTML-formatted
 * text panels and a label shows the version. Tapping the mail icon or its label opens a dialog
 * that asks whether to attach the app's log files. Either answer calls sendFeedbackMail. That
 * method builds a multi-send mail intent with device details in the body and, only if the user
 * allowed it, the log file URIs, then offers the intent through an app chooser.
 */
package com.gallatec.taiwansuperweather;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.gallatec.taiwansuperweather.app.BaseFragment;

import java.util.ArrayList;
import java.util.Locale;

import telratix.util.log.EventLog;

/**
 * 關於
 */
public class AboutFragment extends BaseFragment {
    /**
     * Holds the two text panels. The section radio group switches between them.
     */
    private ViewSwitcher viewSwitcher;
    private RadioGroup sectionGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null);
        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);

        sectionGroup = (RadioGroup) view.findViewById(R.id.group1);
        // ViewSwitcher wraps around its children, so with two panels each of showPrevious and
        // showNext moves to the other one.
        sectionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.team:
                        viewSwitcher.showPrevious();
                        break;
                    case R.id.term:
                        viewSwitcher.showNext();
                        break;
                }
            }
        });
        sectionGroup.check(R.id.team);

        // The mail icon and its label share this listener, so both open the same consent dialog.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment may be detached by the time the click arrives, and the dialog
                // builder needs a context.
                if(getContext() == null)
                    return;
                // 詢問是否附上APP運作報告
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                builder.setTitle("是否允許傳送APP運作報告");
                builder.setMessage(
                    "APP運作報告能幫助我們了解APP在您裝置上的運作情況與錯誤紀錄。\n\n"+
                    "我們不會傳送任何使用者隱私資訊。"
                );
                // Allowing passes true so the log files are attached. The negative button passes
                // false and the mail goes out without them.
                builder.setPositiveButton("允許", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendFeedbackMail(true);
                    }
                });
                builder.setNegativeButton("拒絕", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendFeedbackMail(false);
                    }
                });
                builder.show();

            }
        };
        view.findViewById(R.id.mail_icon).setOnClickListener(onClickListener);
        view.findViewById(R.id.mail_label).setOnClickListener(onClickListener);

        //show version info
        ((TextView) view.findViewById(R.id.version))
                .setText(String.format(Locale.TAIWAN, "版本 %s(%d)", "1.6.2", 46));

        ((TextView) viewSwitcher.findViewById(R.id.text1)).setText(Html.fromHtml(getResources().getString(R.string.team)));
        ((TextView) viewSwitcher.findViewById(R.id.text2)).setText(Html.fromHtml(getResources().getString(R.string.term)));

        return view;
    }

    private void sendFeedbackMail(boolean containsLogs){
        // ACTION_SEND_MULTIPLE is used because EXTRA_STREAM may carry a list of several log URIs
        // rather than one.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "To App 開發者");
        // If the model name already begins with the manufacturer, only the model is written so the
        // brand is not repeated. Manufacturer "ABC" with model "ABC 10" gives "device: ABC 10",
        // while model "X1" gives "device: ABC X1". The match is case-sensitive, and the leading
        // blank lines leave room above the details for the user's own message.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            intent.putExtra(Intent.EXTRA_TEXT,
                    String.format(Locale.TAIWAN,
                            "\n\n\napp version: %s(%d)\nandroid version: %d\ndevice: %s",
                            "1.6.2",
                            46,
                            Build.VERSION.SDK_INT, Build.MODEL));
        }
        else{
            intent.putExtra(Intent.EXTRA_TEXT,
                    String.format(Locale.TAIWAN,
                            "\n\n\napp version: %s(%d)\nandroid version: %d\ndevice: %s %s",
                            "1.6.2",
                            46,
                            Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL));
        }

        // Log files are attached only when the user allowed it in the dialog. The stream extra is
        // left out entirely when no log files exist.
        if(containsLogs) {
            // Every file in the log directory, the current one included.
            ArrayList<Uri> logUris = EventLog.getLogUris(getContext());
            if(logUris.size() > 0)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logUris);
        }

        // The chooser lets the user pick a mail app. If no installed app can handle the intent, a
        // short toast asks the user to install one, and the fragment does not crash.
        try {
            startActivity(Intent.createChooser(intent, "傳送郵件"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "請安裝郵件app", Toast.LENGTH_SHORT).show();
        }

    }


}
