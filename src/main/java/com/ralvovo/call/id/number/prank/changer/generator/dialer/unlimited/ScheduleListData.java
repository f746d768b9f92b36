package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

/**
 * One scheduled entry: the caller's name, its time as "dd/MM/yyyy H:m:s" and its type ("call",
 * or anything else for a message).
 */
public class ScheduleListData {

    private final String name;
    private final String time;
    private final String type;

    public ScheduleListData(String name, String time, String type) {
        this.name = name;
        this.time = time;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getType() {
        return type;
    }
}
