package com.quanovex.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * The crop screen's dialogs: type 0 asks for the file name and hands its EditText to the OK
 * listener; type 1 shows the error text, and its button calls the OK listener.
 */
public class CustomAlertDialog {
  private final Context context;
  private final String errorText;
  private View.OnClickListener okListener;

  public CustomAlertDialog(Context context, String errorText) {
    this.context = context;
    this.errorText = errorText;
  }

  public void setOkListener(View.OnClickListener okListener) {
    this.okListener = okListener;
  }

  /* fileType 1 图片, 0 视频 */
  public void show(int type, String confirmBtnText, String fileName, int fileType) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    if (type == 0) {
      EditText name = new EditText(context);
      name.setSingleLine();
      name.setText(fileName);
      builder.setTitle(fileType == 1 ? "图片名称" : "视频名称")
          .setView(name)
          .setPositiveButton(confirmBtnText, (dialog, which) -> okListener.onClick(name));
    } else {
      builder.setMessage(errorText)
          .setCancelable(false)
          .setPositiveButton(confirmBtnText, (dialog, which) -> okListener.onClick(null));
    }
    builder.show();
  }
}
