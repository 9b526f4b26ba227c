/*
 * Holds one share request: the source file, the target platform name, the description and a
 * creation timestamp. It also holds the upload state, resized path and size that the manager fills
 * in while processing. The manager sets the state to 0 while uploading, 1 on success and -1 on
 * failure; 2 is the starting value. Equality and hash use only path, description and platform, so
 * duplicate detection ignores the timestamp and upload state.
 */
package panorama.upload;

/**
 * <h1>封装分享任务</h1>
 * 
 */
public class ShareTask {
	/** 拍摄文件的路径. */
	private String filePath;

	/** 文件大小. */
	private int size;

	/** 调整后面大小的路径. */
	private String resizedPath;

	/** 点字命名及平台源的字符串. */
	private String snsName;

	/** 分享图片返回状态. */
	private int state = 2;

	/** 图片描述信息 */
	private String imageDesc;
	
	private long timestamp;

	/**
	 * filePath, snsName and imgdes must be non-null, because equals and hashCode dereference them.
	 */
	public ShareTask(String filePath, String snsName, String imgdes, long timestamp) {
		this.filePath = filePath;
		this.snsName = snsName;
		this.imageDesc = imgdes;
		this.timestamp = timestamp;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setResizedPath(String resizedPath) {
		this.resizedPath = resizedPath;
	}

	public String getSnsName() {
		return snsName;
	}

	public void setState(int uploadState) {
		this.state = uploadState;
	}

	public int getSize() {
		return size;
	}

	public int getState() {
		return state;
	}

	public String getImageDesc() {
		return imageDesc;
	}

	/**
	 * Two tasks are equal when path, description and platform name all match. Otherwise it falls
	 * back to Object identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o != null) {
			ShareTask task = (ShareTask) o;
			if (this.filePath.equals(task.filePath)) {
				if (this.imageDesc.equals(task.getImageDesc())) {
					if (this.snsName.equals(task.getSnsName()))
						return true;
				}
			}
		}
		return super.equals(o);
	}

	/**
	 * Combines the same three fields as equals, so equal tasks hash alike.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + this.filePath.hashCode();
		result = 31 * result + this.imageDesc.hashCode();
		result = 31 * result + this.snsName.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "StatusInfo [" + "file_path=" + this.filePath + ", "
				+ "sns_name=" + this.snsName + ", " + "upload_state="
				+ this.state + ", img_des=" + this.imageDesc + "]";
	}

}
