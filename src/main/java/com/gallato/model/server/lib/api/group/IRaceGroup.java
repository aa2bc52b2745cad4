/*
 * Describes a race group record through boxed getters and setters: the competitor and race, the
 * group name, the lap, latitude and longitude, direction, speed, offset, distance to finish, time
 * after, and timestamps. Because the types are boxed, each value can be null. The id has a getter
 * but no setter here.
 */
package com.gallato.model.server.lib.api.group;

import java.util.Date;

public interface IRaceGroup {

    Integer getId();

    String getCompetitorId();

    Double getDirection();

    String getGroup();

    Integer getLap();

    Boolean getInterpolated();

    Double getLat();

    Double getLon();

    Double getOffset();

    String getRaceId();

    Double getSpeed();

    Date getUpdatedAt();

    void setCompetitorId(String competitorId);

    void setDirection(Double direction);

    void setGroup(String group);

    void setLap(Integer lap);

    void setInterpolated(Boolean interpolated);

    void setLat(Double lat);

    void setLon(Double lon);

    void setOffset(Double offset);

    void setRaceId(String raceId);

    void setSpeed(Double speed);

    Integer getTimeAfter();

    void setTimeAfter(Integer timeAfter);

    Date getTimeStamp();

    void setTimeStamp(Date timeStamp);

    Double getToFinish();

    void setToFinish(Double toFinish);

    void setUpdatedAt(Date updatedAt);

}
