// Example host: one asset record of <data>/assets.json.
package host.content;

/**
 * Times are ISO-8601 text, such as 2026-12-17T10:30:00Z.
 */
public class AssetRecord
{
  public String repository;

  public String path;

  public String blobStore;

  public String blobId;

  public String blobCreated;

  public String sha1;

  public long size;

  public String contentType;

  public String createdBy;

  public String createdByIp;

  public String lastDownloaded;
}
