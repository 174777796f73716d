/*
 * Settings fetched from the server through getConfig, with nested item and tag types for its
 * lists.
 */
package uk.co.ixbelix.api.responses;

import java.util.List;

import uk.co.ixbelix.models.Device;

/**
 * Configuration data that gets sync'd from the server.
 */
public class Config
{
  public Device               device;
  public boolean              filterAdultContent;
  public String               lastBackupDate;
  public List<SelectListItem> availableTimeFrames;
  public List<SelectListItem> availableScaleTypes;
  public List<Tag>            tags;
  public boolean              showControlsHideTip;
  
  public class SelectListItem implements Comparable<SelectListItem>
  {
    public int    id;
    public String name;
    public String label;
    public String description;
    
    @Override
    public int compareTo(SelectListItem item)
    {
      // Subtracts this id from the other id, so higher ids sort first: ids 2 and 5 give 5 - 2 = 3,
      // which places 2 after 5.
      return item.id - this.id;
    }
  }
  
  public class Tag
  {
    public int    id;
    public String name;
  }
}
