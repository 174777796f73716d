/*
 * Result of generateBootAnimation: the file id, its URL slug and a new-file flag.
 */
package uk.co.ixbelix.api.responses;

public class FileResult
{
  public String  id;
  public String  urlSlug;
  public boolean isNewFile;
}
