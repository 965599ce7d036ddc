/*
 * Builds and shows two alert dialogs. One asks whether to leave an edit screen and finishes the
 * Activity on OK; the other shows a message with a single OK button. Both show at once, so context
 * must be able to host a window.
 */
package io.yunos.bbs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import io.yunos.bbs.R;

/**
 * 对话框 相关工具
 * 
 */
public class ShowDialogUtils {

	private ShowDialogUtils() {
	}

	/**
	 * 提示用户确认退出编辑：确定 结束该 Activity，取消 关闭对话框
	 * 
	 * @param context
	 *            正在编辑的 Activity
	 */
	public static void sureToExitDialog(final Context context) {
		new AlertDialog.Builder(context)
				.setMessage(R.string.sure_to_exit_edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// With a non-Activity context, OK only dismisses the dialog.
						if (context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * 提示内容错误，只有一个 确定 按钮
	 */
	public static void contentErrorDialog(String message, Context context) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
