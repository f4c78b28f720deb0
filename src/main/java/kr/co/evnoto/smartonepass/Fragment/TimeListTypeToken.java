package kr.co.evnoto.smartonepass.Fragment;

import java.util.ArrayList;

import kr.co.evnoto.smartonepass.Data.TimeSettingItem;
import com.google.gson.reflect.TypeToken;

/**
 * 시간 정보 JSON 목록용 TimeListTypeToken
 */
public class TimeListTypeToken extends TypeToken<ArrayList<TimeSettingItem>>{

}
