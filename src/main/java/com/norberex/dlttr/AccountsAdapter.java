/*
 * Binds a Vector of Account objects to list rows, caching each row's three child views in a
 * ViewHolder kept as the row's tag. getView fills a row with the account's local photo, "@" plus
 * the user name, and the display name. The photo is decoded from a content URI in a Runnable
 * posted to a Handler, and accounts with no local photo get a placeholder drawable.
 */
package com.norberex.dlttr;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class AccountsAdapter extends BaseAdapter {
	private Context mContext;
	private Vector<Account> mData;

	private LayoutInflater mInflater;

	public AccountsAdapter(Context context, Vector<Account> data) {
		mContext = context;
		mData = data;

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * Row ids are the account's user id, so two accounts with the same id also share an item id.
	 */
	public long getItemId(int position) {
		Account account = mData.get(position);
		return account.getUserId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Account account = (Account) getItem(position);
		// Only a freshly inflated row gets a new ViewHolder, so the findViewById lookups run once
		// per row; recycled rows reuse theirs.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.account_item, null);
			ViewHolder holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		final ImageView img = holder.getImageView();
		final TextView title = holder.getTitleView();
		final TextView name = holder.getNameView();
		
		final Handler handler = new Handler();

		// A null local photo is replaced by the marker "empty" on the Account itself, so later
		// calls go straight to the placeholder branch.
		if (account.getLoacalUserPhoto() == null) {
			account.setLoacalUserPhoto("empty");
		}
		if (account.getLoacalUserPhoto().equals("empty")) {
			img.setImageResource(R.drawable.empty);
		} else {
			// Handler() binds to the calling thread's looper, so the decode runs later on that
			// same thread, after getView has returned.
			handler.post(new Runnable() {
				Bitmap image;

				public void run() {
					if(account.getLoacalUserPhoto() != null){
						Uri contentURI =  Uri.parse(account.getLoacalUserPhoto());
						ContentResolver cr = mContext.getContentResolver();
						
						try {
							InputStream in = cr.openInputStream(contentURI);
							
							BitmapFactory.Options options = new BitmapFactory.Options();
				            this.image = BitmapFactory.decodeStream(in,null,options);
				            in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}finally{
							// In finally, so the view is always updated; if opening or decoding
							// fails, image stays null and the row's old picture is cleared.
							img.setImageBitmap(this.image);
						}
					}
				}
			});
		}

		title.setText("@" + account.getUserName());
		name.setText(account.getName());

		return convertView;
	}

	class ViewHolder {
		private View mRow;
		private ImageView mImg;
		private TextView mTitle;
		private TextView mName;

		public ViewHolder(View row) {
			mRow = row;
			mImg = (ImageView) mRow.findViewById(R.id.small_img);
			mTitle = (TextView) mRow.findViewById(R.id.user_nickname);
			mName = (TextView) mRow.findViewById(R.id.user_name);
		}

		public ImageView getImageView() {
			return mImg;
		}

		public TextView getTitleView() {
			return mTitle;
		}
		public TextView getNameView() {
			return mName;
		}
	}
}
