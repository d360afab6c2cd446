/*
 * Downloads a file from m_Url into the "download" folder on external storage under m_SaveName,
 * resuming from a partial file, and installs it as an APK when complete. initDownload must set the
 * URL and name before showDownloadDialog builds the progress dialog and starts run on a new
 * thread. run posts EM_* codes to g_Handler, which updates or dismisses the dialog and on
 * completion calls installApk. Setting m_IsCancel from another thread stops the read loop and
 * produces EM_USER_CUT.
 */
package com.weltador.slg01.pgermany;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

@SuppressLint({"NewApi", "DefaultLocale"})
public class UpdateManager implements Runnable {
	// Codes sent as Message.what from the download thread to g_Handler.
	public final int EM_NEED_UPDATE = 0;
	public final int EM_ERROR = 1;
	public final int EM_DOWNLOAD_DONE = 2;
	public final int EM_DOWNLOADING = 3;
	public final int EM_USER_CUT = 4;
	
	public String m_Url = "";
	public String m_SavePath = "";
	public String m_SaveName = "";
	// Read by the download loop after each pass; setting it true ends the loop, and an incomplete
	// file then triggers EM_USER_CUT.
	public boolean m_IsCancel = false;
	public ProgressDialog m_ProgressBarDialog = null;
	
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	public Handler g_Handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case EM_ERROR:
				m_ProgressBarDialog.dismiss();
				System.out.println("Download Exception !!");
				Toast.makeText(MainGame.s_AppContext, "下载错误,请检查网络状态并重启游戏!", 5).show();
				break;
			case EM_DOWNLOAD_DONE:
				installApk(MainGame.s_AppContext, m_SavePath, m_SaveName);
				break;
			case EM_DOWNLOADING:
				m_ProgressBarDialog.setIndeterminate(false);
				// Progress and max use integer division into whole megabytes, so 5767168 of
				// 20971520 bytes shows as 5 of 20, while the number format shows the exact 5.50MB
				// / 20.00MB.
				m_ProgressBarDialog.setProgress(msg.arg1 / 1024 / 1024);
				m_ProgressBarDialog.setMax(msg.arg2 / 1024 / 1024);
				
				String tFormat = String.format("%1.2fMB / %2.2fMB",
						msg.arg1 / 1024.0f / 1024.0f, msg.arg2 / 1024.0f / 1024.0f);
				m_ProgressBarDialog.setProgressNumberFormat(tFormat);
				break;
			case EM_USER_CUT:
				m_ProgressBarDialog.dismiss();
				System.out.println("Download Exception !!");
				Toast.makeText(MainGame.s_AppContext, "下载错误,请检查网络状态并重启游戏!", 5).show();
				break;
			}
		}
	};
	
	
	public static void installApk(Context tContext, String tPath, String tName) {
		File apkfile = new File(tPath, tName);
		if (!apkfile.exists()) {
			return;
		}
		
		CJniToolkit.DeleteForAll(new File(Cocos2dxHelper.getCocos2dxWritablePath() + "/downRes"));
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		tContext.startActivity(intent);

		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	
	// Only stores the URL and file name; the download itself starts in showDownloadDialog.
	public void initDownload(String tUrl, String tName) {
		m_Url = tUrl;
		m_SaveName = tName;
		
		g_Handler.sendEmptyMessage(EM_NEED_UPDATE);
	}
	
	// Takes "title,message", and a missing comma throws. The dialog stays indeterminate and
	// non-cancelable until the first EM_DOWNLOADING message arrives.
	public void showDownloadDialog(String tStr) {
		String sp[] = tStr.split(",");
		m_ProgressBarDialog = new ProgressDialog(MainGame.s_Game);
		m_ProgressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条的样式
		m_ProgressBarDialog.setTitle(sp[0]);// 设置ProgressDialog 标题
		m_ProgressBarDialog.setMessage(sp[1]);// 设置ProgressDialog 提示信息
		m_ProgressBarDialog.setProgressNumberFormat(String.format("%1.2fMB / %2.2fMB", 0.0f, 0.0f));
		m_ProgressBarDialog.setCancelable(false);
		m_ProgressBarDialog.setIndeterminate(true);
		m_ProgressBarDialog.show();

		new Thread(this).start();
	}
	
	// Sets m_SavePath and returns false when external storage is not mounted, in which case run
	// posts no message at all.
	boolean checkPathInfo() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 获得存储卡的路径
			m_SavePath = Environment.getExternalStorageDirectory()
					+ "/download";
			File file = new File(m_SavePath);
			if (!file.exists()) {
				// 创建文件夹
				file.mkdir();
			}
			return true;
		}
		return false;
	}
	@Override
	public void run() {
		try {
			// 判断SD卡是否可用
			if (checkPathInfo()) {
				// 已下载部分的大小
				int localFileSize = 0;
				File file = new File(m_SavePath, m_SaveName);
				if (file.exists()) localFileSize = (int) file.length();
				URL url = new URL(m_Url);
				// 创建连接
				HttpURLConnection conTest = (HttpURLConnection) url.openConnection();
				conTest.connect();
				//获取文件大小
				int fileSize = conTest.getContentLength();
				// A first request compares the server's full length with the local size, and if
				// they are equal it installs the file without downloading again.
				if (fileSize == localFileSize) {
					g_Handler.sendEmptyMessage(EM_DOWNLOAD_DONE);
					return;
				}
				
				// 从已下载的位置继续下载
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("Range", "bytes=" + localFileSize + "-");
				conn.connect();

				InputStream is = conn.getInputStream();
				// 获取文件大小
				int length = conn.getContentLength();
				// 创建文件
				File myFile = new File(m_SavePath, m_SaveName);
				// 服务器不支持续传(不回206)时从头写
				boolean tResume = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
				// 创建一个文件写入流
				FileOutputStream fos = new FileOutputStream(myFile, tResume);
				// 读取的数据大小
				int writeSize = tResume ? localFileSize : 0;
				
				// For a resumed request the content length is only the remaining bytes, so the
				// offset is added back; for example, 3 MB local plus 7 MB remaining gives a length
				// of 10 MB with writeSize starting at 3 MB.
				length = writeSize + length;
				byte[] bt = new byte[2*1024 * 1024];
				int count = 0;
				long timeStart = 0, timeNow = 0;
				// Because timeStart starts at 0, the first pass always reports progress, and later
				// reports come at most every 100 ms. The loop ends at end of stream, when length
				// is reached, or on cancel, sleeping 40 ms between reads.
				while (true) {
					count = is.read(bt);
					if (count > 0) {
						fos.write(bt, 0, count);
						writeSize += count;
					} else if (count < 0) {
						break;
					}
					timeNow = System.currentTimeMillis();
					if (timeNow - timeStart > 100L) {
						checkDownloading(writeSize, length);
						timeStart = timeNow;
					}
					
					if (writeSize >= length) break;
					Thread.sleep(40L);
					
					if (m_IsCancel) break;
				}
				
				//important , cut exit download
				if (writeSize < length)
					g_Handler.sendEmptyMessage(EM_USER_CUT);
				else
					g_Handler.sendEmptyMessage(EM_DOWNLOAD_DONE);
					
				fos.flush();
				fos.close();
				is.close();
				
				conn.disconnect();
				conTest.disconnect();
			}
		} catch (Exception e) {
			// Any failure in connecting, reading or writing posts EM_ERROR, which dismisses the
			// dialog and shows a toast.
			g_Handler.sendEmptyMessage(EM_ERROR);
			e.printStackTrace();
		}
	}
	
	// Packs the bytes written and the total length into arg1 and arg2 of a new Message for the
	// handler's progress case.
	private void checkDownloading(int tCount, int tLength) {
		Message msg = new Message();
		msg.what = EM_DOWNLOADING;
		msg.arg1 = tCount;
		msg.arg2 = tLength;
		g_Handler.sendMessage(msg);
	}
}
