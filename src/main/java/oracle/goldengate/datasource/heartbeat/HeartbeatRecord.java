/*
 * Holds one heartbeat as seventeen string fields that Jackson binds to JSON keys of the same
 * names, writing them in the listed order and leaving out any field that is null. Timestamps stay
 * as unparsed strings. HeartbeatReader converts heartbeatTimestamp and outgoingReplicatTs through
 * HeartbeatManager.convertDateTime and subtracts them to get the lag. It shows remoteDatabase,
 * localDatabase and the incomingExtract to outgoingReplicat pair as the FROM, TO and PATH columns.
 * The accessors only get and set; none of them validates or converts.
 */
package oracle.goldengate.datasource.heartbeat;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/**
 * POJO for storing a single heartbeat record.  Records are stored
 * in JSON format.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "localDatabase",
        "heartbeatTimestamp",
        "remoteDatabase",
        "incomingExtract",
        "incomingRoutingPath",
        "incomingReplicat",
        "incomingHeartbeatTs",
        "incomingExtractTs",
        "incomingRoutingTs",
        "incomingReplicatTs",
        "outgoingExtract",
        "outgoingRoutingPath",
        "outgoingReplicat",
        "outgoingHeartbeatTs",
        "outgoingExtractTs",
        "outgoingRoutingTs",
        "outgoingReplicatTs"
})
public class HeartbeatRecord {

    // Printed in the TO column through String.valueOf, so a record without this key shows the text
    // "null".
    @JsonProperty("localDatabase")
    private String localDatabase;
    // Start point of both lag and age. getHeartbeat rejects a record whose value here is null or
    // empty, and getHeartbeatHistory leaves such a record out of its minimum, average and maximum.
    @JsonProperty("heartbeatTimestamp")
    private String heartbeatTimestamp;
    // Printed in the FROM column; like localDatabase, it shows "null" when absent.
    @JsonProperty("remoteDatabase")
    private String remoteDatabase;
    // Left side of the PATH column, joined as "incomingExtract ==> outgoingReplicat" by string
    // concatenation, so a missing value prints as "null".
    @JsonProperty("incomingExtract")
    private String incomingExtract;
    @JsonProperty("incomingRoutingPath")
    private String incomingRoutingPath;
    @JsonProperty("incomingReplicat")
    private String incomingReplicat;
    @JsonProperty("incomingHeartbeatTs")
    private String incomingHeartbeatTs;
    @JsonProperty("incomingExtractTs")
    private String incomingExtractTs;
    @JsonProperty("incomingRoutingTs")
    private String incomingRoutingTs;
    @JsonProperty("incomingReplicatTs")
    private String incomingReplicatTs;
    @JsonProperty("outgoingExtract")
    private String outgoingExtract;
    @JsonProperty("outgoingRoutingPath")
    private String outgoingRoutingPath;
    // Right side of the PATH column shown by getHeartbeat.
    @JsonProperty("outgoingReplicat")
    private String outgoingReplicat;
    @JsonProperty("outgoingHeartbeatTs")
    private String outgoingHeartbeatTs;
    @JsonProperty("outgoingExtractTs")
    private String outgoingExtractTs;
    @JsonProperty("outgoingRoutingTs")
    private String outgoingRoutingTs;
    // End point of the lag. After conversion to milliseconds, lag is this value minus
    // heartbeatTimestamp. For example, a value 1500 ms later formats as "1.500s" (sec 1, millis
    // 500). A value earlier than heartbeatTimestamp gives a negative lag, which is printed with a
    // leading minus sign.
    @JsonProperty("outgoingReplicatTs")
    private String outgoingReplicatTs;

    public String getLocalDatabase() {
        return localDatabase;
    }

    public void setLocalDatabase(String localDatabase) {
        this.localDatabase = localDatabase;
    }

    // Returns null when the JSON has no such key, because no default is set. Both reader methods
    // therefore test for null and for empty before converting.
    public String getHeartbeatTimestamp() {
        return heartbeatTimestamp;
    }

    // Stores the text exactly as given; parsing waits until a reader converts it.
    public void setHeartbeatTimestamp(String heartbeatTimestamp) {
        this.heartbeatTimestamp = heartbeatTimestamp;
    }

    public String getRemoteDatabase() {
        return remoteDatabase;
    }

    public void setRemoteDatabase(String remoteDatabase) {
        this.remoteDatabase = remoteDatabase;
    }

    public String getIncomingExtract() {
        return incomingExtract;
    }

    public void setIncomingExtract(String incomingExtract) {
        this.incomingExtract = incomingExtract;
    }

    public String getIncomingRoutingPath() {
        return incomingRoutingPath;
    }

    public void setIncomingRoutingPath(String incomingRoutingPath) {
        this.incomingRoutingPath = incomingRoutingPath;
    }

    public String getIncomingReplicat() {
        return incomingReplicat;
    }

    public void setIncomingReplicat(String incomingReplicat) {
        this.incomingReplicat = incomingReplicat;
    }

    public String getIncomingHeartbeatTs() {
        return incomingHeartbeatTs;
    }

    public void setIncomingHeartbeatTs(String incomingHeartbeatTs) {
        this.incomingHeartbeatTs = incomingHeartbeatTs;
    }

    public String getIncomingExtractTs() {
        return incomingExtractTs;
    }

    public void setIncomingExtractTs(String incomingExtractTs) {
        this.incomingExtractTs = incomingExtractTs;
    }

    public String getIncomingRoutingTs() {
        return incomingRoutingTs;
    }

    public void setIncomingRoutingTs(String incomingRoutingTs) {
        this.incomingRoutingTs = incomingRoutingTs;
    }

    public String getIncomingReplicatTs() {
        return incomingReplicatTs;
    }

    public void setIncomingReplicatTs(String incomingReplicatTs) {
        this.incomingReplicatTs = incomingReplicatTs;
    }

    public String getOutgoingExtract() {
        return outgoingExtract;
    }

    public void setOutgoingExtract(String outgoingExtract) {
        this.outgoingExtract = outgoingExtract;
    }

    public String getOutgoingRoutingPath() {
        return outgoingRoutingPath;
    }

    public void setOutgoingRoutingPath(String outgoingRoutingPath) {
        this.outgoingRoutingPath = outgoingRoutingPath;
    }

    public String getOutgoingReplicat() {
        return outgoingReplicat;
    }

    public void setOutgoingReplicat(String outgoingReplicat) {
        this.outgoingReplicat = outgoingReplicat;
    }

    public String getOutgoingHeartbeatTs() {
        return outgoingHeartbeatTs;
    }

    public void setOutgoingHeartbeatTs(String outgoingHeartbeatTs) {
        this.outgoingHeartbeatTs = outgoingHeartbeatTs;
    }

    public String getOutgoingExtractTs() {
        return outgoingExtractTs;
    }

    public void setOutgoingExtractTs(String outgoingExtractTs) {
        this.outgoingExtractTs = outgoingExtractTs;
    }

    public String getOutgoingRoutingTs() {
        return outgoingRoutingTs;
    }

    public void setOutgoingRoutingTs(String outgoingRoutingTs) {
        this.outgoingRoutingTs = outgoingRoutingTs;
    }

    // Same null and empty contract as getHeartbeatTimestamp; both must hold a value for a record
    // to count toward lag.
    public String getOutgoingReplicatTs() {
        return outgoingReplicatTs;
    }

    // Stored unparsed, like the other timestamp setters.
    public void setOutgoingReplicatTs(String outgoingReplicatTs) {
        this.outgoingReplicatTs = outgoingReplicatTs;
    }

}
