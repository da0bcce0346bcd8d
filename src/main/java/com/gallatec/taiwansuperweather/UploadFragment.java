/*
 * Shows a web upload page in a WebView with JavaScript enabled and answers the page's file-upload
 * requests with an image chooser. When the page asks for a file, the chrome client stores the
 * WebView's callback in filePathCallback and starts a chooser with request code 1.
 * onActivityResult then turns the picked content URI, or the camera file named in cameraPhotoPath,
 * into the result and hands it back. Only one request waits at a time, because a new request first
 * cancels the old one with null. A failed page load hides the WebView and shows errorImage, and
 * one custom-scheme link is handed to an outside app.
 */
package com.gallatec.taiwansuperweather;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.gallatec.taiwansuperweather.app.BaseActivity;
import com.gallatec.taiwansuperweather.app.BaseFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadFragment extends BaseFragment {
    private ImageView errorImage;
    private WebView webView;
    /**
     * The WebView's pending upload callback; it is set while a chooser is open and cleared once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * A "file:" URI string for the last camera output file, used when the chooser result carries
     * no data string.
     */
    private String cameraPhotoPath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is used by both choosers below, and any other code goes to the base
        // class.
        if (requestCode == 1 && filePathCallback != null) {
            Uri[] results = null;

            // On cancel or failure, results stays null, and passing null tells the WebView that no
            // file was chosen.
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else if (cameraPhotoPath != null) {
                        // No data string: a camera capture that wrote to the EXTRA_OUTPUT file.
                        results = new Uri[]{Uri.parse(cameraPhotoPath)};
                    }
                } else if (cameraPhotoPath != null) {
                    // Some camera apps return no intent at all when they write to EXTRA_OUTPUT, so
                    // the stored path is the only result.
                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                }
            }

            filePathCallback.onReceiveValue(results);
            // Cleared so a later result cannot answer the same callback a second time.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the fragment container attaches it.
        View rootView = inflater.inflate(R.layout.fragment_upload, null);

        CookieManager cm = CookieManager.getInstance();
        // Cookies are accepted so the page's session can persist between loads.
        cm.setAcceptCookie(true);

        webView = (WebView) rootView.findViewById(R.id.web);

        errorImage = (ImageView) rootView.findViewById(R.id.error);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading this link itself and opens a fixed
                // page in an outside app instead. Every other link loads inside the WebView.
                if (url.equals("superweather://upload_photo")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.upload-portal.example/v2/mobile_upload_file"));
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older overload serves older API levels and the request-based one serves
                // newer levels. Both swap the page for the error image; the request-based one only
                // when the page itself fails, not one of its images or scripts.
                webView.setVisibility(View.GONE);
                errorImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failures of sub-resources are ignored so one broken image does not hide the
                // whole page.
                if (request.isForMainFrame()) {
                    webView.setVisibility(View.GONE);
                    errorImage.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("NewApi")
            // For Android 2.2 up to 2.3
            public void openFileChooser(ValueCallback<Uri[]> uploadMsg) {
                Log.e("telratix", "openFileChooser: Android 2.2 (API level 8) up to Android 2.3 (API level 10)");
                // Both legacy overloads open the gallery-only chooser, while onShowFileChooser
                // offers the camera as well.
                showGalleryChooser(uploadMsg);
            }


            @SuppressLint("NewApi")
            // For Android 3.0 up to 4.0
            public void openFileChooser(ValueCallback<Uri[]> uploadMsg, String acceptType) {
                Log.e("telratix", "openFileChooser: Android 3.0 (API level 11) up to Android 4.0 (API level 15)");
                showGalleryChooser(uploadMsg);
            }

            //For Android >= 5.0
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.e("telratix", "onShowFileChooser: Android 5.0 (API level 21) and above");
                showCameraChooser(filePathCallback);
                // Returning true tells the WebView that this code now owns the callback and will
                // invoke it.
                return true;
            }

            private File createImageFile() throws IOException {
                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "JPEG_" + timeStamp + "_";
                File storageDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                return File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",         /* suffix */
                        storageDir      /* directory */
                );
            }

            private void showCameraChooser(ValueCallback<Uri[]> filePathCallback) {
                // Any earlier callback still waiting is answered with null first, because the
                // field is about to be overwritten.
                if (UploadFragment.this.filePathCallback != null) {
                    UploadFragment.this.filePathCallback.onReceiveValue(null);
                }

                UploadFragment.this.filePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        if(getActivity() instanceof BaseActivity){
                            ((BaseActivity)getActivity()).logError("showFileChooser", ex, false);
                        }
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The "file:" form is kept for onActivityResult, while the camera app gets
                        // a content URI from the FileProvider authority, because a raw file path
                        // cannot be shared with another app.
                        cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                                getActivity(), "com.gallatec.taiwansuperweather.logprovider", photoFile));
                    } else {
                        // Without an output file, the camera option is dropped and the chooser
                        // offers only the content picker.
                        takePictureIntent = null;
                    }
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                // The content picker is the chooser's main intent, and the camera intent, when
                // present, is shown as an extra option beside it.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, 1);
            }


            private void showGalleryChooser(ValueCallback<Uri[]> uploadMsg) {
                // Here the unqualified filePathCallback is the fragment's field, because the
                // chrome client declares no field of that name.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = uploadMsg;
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pickIntent.setType("image/*");
                startActivityForResult(Intent.createChooser(pickIntent, "Select profile picture"), 1);
            }

        });

        WebSettings setting = webView.getSettings();

        setting.setJavaScriptEnabled(true);

        setting.setAppCacheEnabled(true);

        webView.loadUrl("https://www.upload-portal.example/start_upload");

        // A fully transparent color (alpha 0) lets the layout behind the WebView show through.
        webView.setBackgroundColor(0x00000000);

        return rootView;
    }

}
