package com.norberex.dlttr;

/**
 * Plain data holder for one account; setters store values unchecked, and fields never set stay
 * null or 0.
 */
public class Account {
	private int mUserId;
	private String 	mUserName, 
					mUserPhoto, 
					mSession;
	private String 	mName, 
					mLoacalUserPhoto, 
					mCreatedAt, 
					mUpdated, 
					mRateRemaining, 
					mRateExpired, 
					mLocation, 
					mGotPro,
					mActived, 
					mCreated, 
					mTimeZone;
	/**
	 * Kept as a whole int, separate from the time zone name string.
	 */
	private int mUtcOffset;
	/**
	 * Counts are set from outside and never changed or checked here.
	 */
	private int mStatusesCount, mFavoritesCount;
	private int mServerId, mPro;
	
	public Account(){}

	/**
	 * User id is left at 0 here, so such accounts all share item id 0 in AccountsAdapter.
	 */
	public Account(String name, String photo, String session){
		this.setUserName(name);
		this.setUserPhoto(photo);
		this.setSession(session);
	}
	
	/**
	 * No session is set by this constructor; getSession returns null until setSession is called.
	 */
	public Account(int id, String name, String photo){
		this.setUserId(id);
		this.setUserName(name);
		this.setUserPhoto(photo);
	}
	/**
	 * AccountsAdapter uses this value as the list item id.
	 */
	public int getUserId() {
		return mUserId;
	}

	public void setUserId(int mUserId) {
		this.mUserId = mUserId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	public String getSession() {
		return mSession;
	}

	public void setSession(String mSession) {
		this.mSession = mSession;
	}

	public String getUserPhoto() {
		return mUserPhoto;
	}

	public void setUserPhoto(String mUserPhoto) {
		this.mUserPhoto = mUserPhoto;
	}
	/**
	 * A null value is rewritten to the marker "empty" by AccountsAdapter.getView, which then shows
	 * the placeholder image; any other value is parsed there as a content Uri.
	 */
	public String getLoacalUserPhoto() {
		return mLoacalUserPhoto;
	}
	public void setLoacalUserPhoto(String mLoacalUserPhoto) {
		this.mLoacalUserPhoto = mLoacalUserPhoto;
	}

	/**
	 * @return the mServerId
	 */
	public int getServerId() {
		return mServerId;
	}

	/**
	 * @param mServerId the mServerId to set
	 */
	public void setServerId(int mServerId) {
		this.mServerId = mServerId;
	}

	/**
	 * @return the mPro
	 */
	public int getPro() {
		return mPro;
	}

	/**
	 * @param mPro the mPro to set
	 */
	public void setPro(int mPro) {
		this.mPro = mPro;
	}

	/**
	 * @return the mRateExpired
	 */
	public String getRateExpired() {
		return mRateExpired;
	}

	/**
	 * @param mRateExpired the mRateExpired to set
	 */
	public void setRateExpired(String mRateExpired) {
		this.mRateExpired = mRateExpired;
	}

	/**
	 * @return the mCreatedAt
	 */
	public String getCreatedAt() {
		return mCreatedAt;
	}

	/**
	 * @param mCreatedAt the mCreatedAt to set
	 */
	public void setCreatedAt(String mCreatedAt) {
		this.mCreatedAt = mCreatedAt;
	}

	/**
	 * @return the mUtcOffset
	 */
	public int getUtcOffset() {
		return mUtcOffset;
	}

	/**
	 * @param mUtcOffset the mUtcOffset to set
	 */
	public void setUtcOffset(int mUtcOffset) {
		this.mUtcOffset = mUtcOffset;
	}

	/**
	 * @return the mUpdated
	 */
	public String getUpdated() {
		return mUpdated;
	}

	/**
	 * @param mUpdated the mUpdated to set
	 */
	public void setUpdated(String mUpdated) {
		this.mUpdated = mUpdated;
	}

	/**
	 * @return the mRateRemaining
	 */
	public String getRateRemaining() {
		// Kept as a String; callers needing a number must parse it themselves.
		return mRateRemaining;
	}

	/**
	 * @param mRateRemaining the mRateRemaining to set
	 */
	public void setRateRemaining(String mRateRemaining) {
		this.mRateRemaining = mRateRemaining;
	}

	/**
	 * @return the mLocation
	 */
	public String getLocation() {
		return mLocation;
	}

	/**
	 * @param mLocation the mLocation to set
	 */
	public void setLocation(String mLocation) {
		this.mLocation = mLocation;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @param mName the mName to set
	 */
	public void setName(String mName) {
		this.mName = mName;
	}

	/**
	 * @return the mStatusesCount
	 */
	public int getStatusesCount() {
		return mStatusesCount;
	}

	/**
	 * @param mStatusesCount the mStatusesCount to set
	 */
	public void setStatusesCount(int mStatusesCount) {
		this.mStatusesCount = mStatusesCount;
	}

	/**
	 * @return the mFavoritesCount
	 */
	public int getFavoritesCount() {
		return mFavoritesCount;
	}

	/**
	 * @param mFavoritesCount the mFavoritesCount to set
	 */
	public void setFavoritesCount(int mFavoritesCount) {
		this.mFavoritesCount = mFavoritesCount;
	}

	/**
	 * @return the mGotPro
	 */
	public String getGotPro() {
		return mGotPro;
	}

	/**
	 * @param mGotPro the mGotPro to set
	 */
	public void setGotPro(String mGotPro) {
		this.mGotPro = mGotPro;
	}

	/**
	 * @return the mActived
	 */
	public String getActived() {
		return mActived;
	}

	/**
	 * @param mActived the mActived to set
	 */
	public void setActived(String mActived) {
		this.mActived = mActived;
	}

	/**
	 * @return the mCreated
	 */
	public String getCreated() {
		return mCreated;
	}

	/**
	 * @param mCreated the mCreated to set
	 */
	public void setCreated(String mCreated) {
		this.mCreated = mCreated;
	}

	/**
	 * @return the mTimeZone
	 */
	public String getTimeZone() {
		return mTimeZone;
	}

	/**
	 * @param mTimeZone the mTimeZone to set
	 */
	public void setTimeZone(String mTimeZone) {
		this.mTimeZone = mTimeZone;
	}
}
