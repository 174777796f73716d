/*
 * Result and error fields read from an error response body; Errors maps keys to messages.
 */
package uk.co.ixbelix.api.responses;

import java.util.Map;

public class BaseResponse
{
  public String Success;
  public boolean HasErrors;
  public boolean IsSuccess;
  public Map<String, String> Errors;
}
