/*
 * Jackson-mapped wrapper that holds a list of heartbeat records and serializes it as a JSON object
 * with a single "records" array. Null fields are left out of the output.
 */
package oracle.goldengate.datasource.heartbeat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

/**
 * Heartbeat History Record.
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder("records")
public class HeartbeatHistoryRecord
{
  @JsonProperty("records")
  private List<HeartbeatRecord> records = new ArrayList<HeartbeatRecord>();

  @JsonProperty("records")
  public List<HeartbeatRecord> getRecords()
  {
    return records;
  }

  @JsonProperty("records")
  public void setRecords(List<HeartbeatRecord> records)
  {
    this.records = records;
  }
}
