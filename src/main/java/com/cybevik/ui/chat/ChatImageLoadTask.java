/*
 * Decodes a chat image thumbnail off the UI thread, then shows it in an ImageView, caches it and
 * makes a tap open the full-size viewer. doInBackground passes its whole argument array to
 * decodeImage, which stores each slot in a field that showImage and its click listener read later.
 * So execute must get seven arguments in this order: local path, file path, remote path, chat
 * type, image view, activity, message. When nothing can be decoded for a failed message, the task
 * asks the chat manager to fetch that message again.
 */
package com.cybevik.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.ImageUtils;
import com.cybevik.util.AppUtils;
import com.cybevik.util.BitmapCache;

import java.io.File;

public class ChatImageLoadTask extends AsyncTask {
	private ImageView imageView=null;
	String filePath=null;
	String localPath=null;
	String remotePath=null;
	EMMessage.ChatType chatType;
	EMMessage message=null;
	Activity activity;
	/**
	 * Uses the local thumbnail if that file exists. For a sent message it falls back to the file
	 * path. Either image is scaled to fit 160x160. A received message with no local file gives
	 * null.
	 */
	protected Bitmap decodeImage(Object... pathAndFlag) {
		localPath = (String)pathAndFlag[0];
		filePath= (String)pathAndFlag[1];
		remotePath = (String)pathAndFlag[2];
		chatType = ( EMMessage.ChatType)pathAndFlag[3];
		this.imageView = (ImageView)pathAndFlag[4];
		activity = (Activity)pathAndFlag[5];
		message = (EMMessage)pathAndFlag[6];

		if(new File(localPath).exists()){
			return ImageUtils.decodeScaleImage(localPath,160, 160);
		}else{
			if(message.direct == EMMessage.Direct.SEND){
				return ImageUtils.decodeScaleImage(filePath,160, 160);
			}else{
				return null;
			}
		}
	};
	

	protected void showImage(Bitmap bitmap) {
		
		if(bitmap!=null){
			imageView.setImageBitmap(bitmap);
			// The cache key and the view tag are both the local path, so that path identifies this
			// thumbnail.
			BitmapCache.getInstance().put(localPath, bitmap);
			imageView.setClickable(true);
			imageView.setTag(localPath);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(localPath!=null){
						Intent intent = new Intent(activity, ShowBigImage.class);
						File file = new File(filePath);
						// If the full-size file exists, the viewer gets its URI; otherwise it gets
						// the remote path to load from.
						if (file.exists()) {
							Uri uri = Uri.fromFile(file);
							intent.putExtra("uri", uri);
						} else {
							// The local full size pic does not exist yet.
							intent.putExtra("remotepath", remotePath);
						}
						if(message.getChatType() != EMMessage.ChatType.Chat){
						}
						// The message is marked acked before the read receipt is sent, so later
						// taps send none. A failing ack call is only logged.
						if (message != null && message.direct == EMMessage.Direct.RECEIVE && ! message.isAcked) {
			                message.isAcked = true;
			                // 告知对方已读这条消息
							try {
								EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
							} catch (Exception e) {
								e.printStackTrace();
							}
			            }
						activity.startActivity(intent);
					}
				}
			});
		}else{
			
			// A null bitmap only triggers a refetch when the message status is FAIL and the
			// network is up; the fetch runs on a new thread.
			if (message.status == EMMessage.Status.FAIL) {
				if(AppUtils.isNetworkAvailable(activity)){
					
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							EMChatManager.getInstance().asyncFetchMessage(message);
						}
					}).start();
				}
			}

		}
		
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		return decodeImage(params);
	}

	@Override
	protected void onPostExecute(Object result) {
		
		showImage((Bitmap)result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
