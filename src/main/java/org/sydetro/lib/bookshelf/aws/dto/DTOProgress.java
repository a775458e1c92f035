/*
 * Holds the state of one file download: source key, destination path, ETag, part numbering,
 * progress counters, queue flag, retry count and size. The default constructor sets starting
 * values, createDTO fills a fresh object through the setters, and the copy constructor duplicates
 * an existing one. Progress can be shifted by an offset: addToOffset accumulates it and
 * useEffectiveDownloadProgress adds the accumulated total into the progress value.
 */
package org.sydetro.lib.bookshelf.aws.dto;

public class DTOProgress {

	/**
	 * Copies every field. For the four strings (id, file, destination path, ETag), a null source
	 * becomes "" in the copy, so a copied object never holds null in those fields.
	 */
	public DTOProgress(DTOProgress p_progress)
    {
        m_downloadProgress = p_progress.m_downloadProgress;
        m_curDownloadProgressLength = p_progress.m_curDownloadProgressLength;
        m_isInQueue = p_progress.m_isInQueue;
        if (p_progress.m_downloadId != null)
        {
            // new String gives the copy its own String object with the same characters.
            m_downloadId = new String(p_progress.m_downloadId);
        }
        else {
            m_downloadId = "";
        }

        if (p_progress.m_downloadFile != null)
        {
            m_downloadFile = new String(p_progress.m_downloadFile);
        }
        else {
            m_downloadFile = "";
        }
        m_resourceVersion = p_progress.m_resourceVersion;
        m_isUpdate = p_progress.m_isUpdate;
        m_downloadPart = p_progress.m_downloadPart;
        m_downloadParts = p_progress.m_downloadParts;

        if (p_progress.m_destinationPath != null)
        {
            m_destinationPath = new String(p_progress.m_destinationPath);
        }
        else
        {
            m_destinationPath = "";
        }

        if (p_progress.m_etag != null)
        {
            m_etag = new String(p_progress.m_etag);
        }
        else
        {
            m_etag = "";
        }

        m_downloadSize = p_progress.m_downloadSize;
        m_alreadyEmitedStart = p_progress.m_alreadyEmitedStart;
        m_percentage = p_progress.m_percentage;
        m_offset = p_progress.m_offset;
        m_retries = p_progress.m_retries;
    }
	
	/**
	 * m_downloadSize, m_retries and m_etag are not set here, so they keep the Java field defaults
	 * 0, 0 and null until a setter runs.
	 */
	public DTOProgress() {
		m_downloadProgress = 0.0;
		m_curDownloadProgressLength = 0.0;
		m_isInQueue = true;
		m_downloadId = "";
		m_downloadFile = "";
		// -1 stays in place until setResourceVersion is called; createDTO always calls it.
		m_resourceVersion = -1;
		m_isUpdate = false;
		// The defaults describe part 1.0 of 1 parts. The part is a float while the count of parts
		// is an int.
		m_downloadPart = 1.0f;
		m_downloadParts = 1;
		m_alreadyEmitedStart = false;
		m_destinationPath = "";
		m_percentage = 0;
		m_offset = 0;
	}
	
	/**
	 * Starts from the default constructor and overwrites nine fields. Progress, offset,
	 * percentage, size, retries and the start flag keep their defaults. Unlike the copy
	 * constructor, null strings passed here are stored as null. The S3 key goes to downloadFile
	 * and the local path goes to destinationPath.
	 */
	public static DTOProgress createDTO(String p_s3FilePath, String p_destFilePath, boolean p_inQueue, String p_id, boolean p_isUpdate, float p_downloadPart, int p_downloadParts, int p_resourceVersion, String p_etag)
	{
		DTOProgress v_dto = new DTOProgress();
		
		v_dto.setDownloadId(p_id);
		v_dto.setDownloadFile(p_s3FilePath);
		v_dto.setDownloadPart(p_downloadPart);
		v_dto.setDownloadParts(p_downloadParts);
		v_dto.setResourceVersion(p_resourceVersion);
		v_dto.setIsInQueue(p_inQueue);
		v_dto.setIsUpdate(p_isUpdate);
		v_dto.setDestinationPath(p_destFilePath);
		v_dto.setETag(p_etag);
		
		return v_dto;
	}
	
	
	public String getDownloadId() {
		return m_downloadId;
	}

	public void setDownloadId(String p_downloadId) {
		this.m_downloadId = p_downloadId;
	}

	public double getDownloadProgress() {
		return m_downloadProgress;
	}

	public float getDownloadPart() {
		return m_downloadPart;
	}
	
	public String getDownloadFile() {
		return m_downloadFile;
	}

	public boolean getIsUpdate() {
		return m_isUpdate;
	}
	
	public void setDownloadProgress(double downloadProgress) {
		this.m_downloadProgress = downloadProgress;
	}
	
	public void setDownloadPart(float downloadPart) {
		this.m_downloadPart = downloadPart;
	}

	public void setDownloadFile(String downloadFile) {
		this.m_downloadFile = downloadFile;
	}
	
	public void setIsUpdate(boolean isUpdate) {
		this.m_isUpdate = isUpdate;
	}
	
	public double getCurDownloadProgressLength() {
		return m_curDownloadProgressLength;
	}

	public void setCurDownloadProgressLength(double p_curDownloadProgressLength) {
		this.m_curDownloadProgressLength = p_curDownloadProgressLength;
	}

	public boolean isInQueue() {
		return m_isInQueue;
	}
	
	public void setIsInQueue(boolean p_isInQueue)
	{
		this.m_isInQueue = p_isInQueue;
	}
	
	public int getResourceVersion() {
		return m_resourceVersion;
	}

	public void setResourceVersion(int p_resourceVersion) {
		this.m_resourceVersion = p_resourceVersion;
	}

	public int getDownloadParts() {
		return m_downloadParts;
	}
	
	public void setDownloadParts(int p_downloadParts) {
		this.m_downloadParts = p_downloadParts;
	}	
	
	public boolean alreadyEmitedStart() {
		return m_alreadyEmitedStart;
	}

	public void setAlreadyEmitedStart(boolean p_alreadyEmitedStart) {
		this.m_alreadyEmitedStart = p_alreadyEmitedStart;
	}	
	
	public String getDestinationPath() {
		return m_destinationPath;
	}
	
	public void setDestinationPath(String p_destinationPath) {
		this.m_destinationPath = p_destinationPath;
	}		
	
	public long getPercentage() {
		return m_percentage;
	}
	
	public void setPercentage(long p_percentage) {
		this.m_percentage = p_percentage;
	}
	
	public long getDownloadSize()
	{
		return m_downloadSize;
	}
	
	public void setDownloadSize(long p_downloadSize)
	{
		this.m_downloadSize = p_downloadSize;
	}
	
	public String getETag() {
		return m_etag;
	}	
	
	public void setETag(String m_etag) {
		this.m_etag = m_etag;
	}	
	
	public int getRetries() {
		return m_retries;
	}

	public void setRetries(int p_retries) {
		this.m_retries = p_retries;
	}

	/**
	 * Calls add up. For example, 100 followed by 50 leaves the offset at 150.
	 */
	public void addToOffset(long p_offset)
	{
		m_offset += p_offset;
	}
	
	/**
	 * Adds the whole accumulated offset to the progress without resetting it. With progress 200
	 * and offset 150, one call gives 350 and a second call gives 500.
	 */
	public void useEffectiveDownloadProgress()
	{
		m_downloadProgress += m_offset;
	}
	
	private double m_downloadProgress;
	private double m_curDownloadProgressLength;
	private boolean m_isInQueue;
	private String m_downloadId;
	private String m_downloadFile;
	private int m_resourceVersion;
	private boolean m_isUpdate;
	private float m_downloadPart;
	private int m_downloadParts;
	private boolean m_alreadyEmitedStart;
	private String m_destinationPath;
	private long m_percentage;
	/**
	 * Only addToOffset changes this value after construction. The copy constructor carries it
	 * over.
	 */
	private long m_offset;
	private String m_etag;
	private int m_retries;
	
	private long m_downloadSize;
	
}
