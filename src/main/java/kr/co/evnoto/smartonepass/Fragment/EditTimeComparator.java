package kr.co.evnoto.smartonepass.Fragment;

import java.util.Comparator;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;

/**
 * 시간 정보 비교용 EditTimeComparator
 */
public class EditTimeComparator implements Comparator {

    /**
     * Orders by start time, like StartTimeComparator: by hour, then by minute within the same
     * hour.
     */
    @Override
    public int compare(Object o1, Object o2) {
        TimeSettingItem item1 = (TimeSettingItem)o1;
        TimeSettingItem item2 = (TimeSettingItem)o2;

        // 시작 시 비교
        int startH = Integer.compare(item1.getStartHour(), item2.getStartHour());
        if (startH == 0) startH = Integer.compare(item1.getStartMinutes(), item2.getStartMinutes());

        return startH;
    }

}
