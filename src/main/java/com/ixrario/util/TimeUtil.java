/*
 * Formats timestamps into the short Chinese date and time labels used across the app, in the
 * default time zone and locale. Most methods take epoch milliseconds; getChatTime alone takes
 * seconds and multiplies them by 1000 before delegating. The relative labels (today, yesterday and
 * the like) rely on daysBetween, which counts local calendar-day boundaries rather than 24-hour
 * spans. getGUTime adds minute, hour, year and week checks on top of it. A new SimpleDateFormat is
 * made on every call, so no formatter is shared between threads.
 */
package com.ixrario.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * 直接取得 yy-MM-dd HH:mm 时间格式
     */
    public static String getTime(long timeSamp) {
        // yy keeps only the last two digits of the year.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat(
                "yy-MM-dd HH:mm", Locale.getDefault()
        );
        return simpleDataFormat.format(new Date(timeSamp));

    }

    /**
     * 获取年月
     */
    public static String getYearMonth(long timeSamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yy年MM月",Locale.getDefault());
        return simpleDataFormat.format(new Date(timeSamp));

    }

    /**
     * 获取月日
     */
    public static String getMonthDay(long timeSamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM月dd日",Locale.getDefault());
        return simpleDataFormat.format(new Date(timeSamp));

    }

    /**
     * 获取日
     */
    public static String getDayOfMonth(long timeSamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("dd",Locale.getDefault());
        return simpleDataFormat.format(new Date(timeSamp));

    }

    /**
     * 获取时分
     */
    public static String getHourAndMin(long timeSamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
        return simpleDataFormat.format(new Date(timeSamp));

    }

    /**
     * 获取聊天时间显示形式，timesamp 以秒为单位
     */
    public static String getChatTime(long timesamp) {
        // Converts seconds to milliseconds; passing milliseconds here would multiply them a second
        // time.
        timesamp *= 1000;
        Date today = new Date(System.currentTimeMillis());
        Date otherDay = new Date(timesamp);
        // Positive for past days; a future timestamp gives a negative count and falls to the
        // full-format default.
        int dayInterval = daysBetween(today, otherDay);
        String result = "";

        switch (dayInterval) {
            case 0:
                result = "今天 " + getHourAndMin(timesamp);
                break;
            case 1:
                result = "昨天 " + getHourAndMin(timesamp);
                break;
            case 2:
                result = "前天 " + getHourAndMin(timesamp);
                break;
            default:
                result = getTime(timesamp);
                break;
        }

        return result;
    }

    /**
     * 获取时间格式为:‘01/01 00:00’
     */
    public static String getGUTime2(long timesamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM/dd HH:mm",Locale.getDefault());
        return simpleDataFormat.format(new Date(timesamp));
    }

    /**
     * 获取时间格式为:‘00:00 01/01’
     */
    public static String getGUTime4(long timesamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("HH:mm MM/dd",Locale.getDefault());
        return simpleDataFormat.format(new Date(timesamp));
    }

    /**
     * 获取时间格式为:‘01月01日 00:00’
     */
    public static String getGUTime3(long timesamp) {
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM月dd日 HH:mm",Locale.getDefault());
        return simpleDataFormat.format(new Date(timesamp));
    }

    /**
     * 获取时间显示形式
     */
    public static String getGUTime(long timesamp) {

        String result;
        /* 消息发出后判断，如果时差在50分钟以内显示为刚刚 */
        if (System.currentTimeMillis() - timesamp < 3000000) {
            result = "刚刚" + getHourAndMin(timesamp);

        } else {
			/* 如果时间在当天，则为时间段+时分 ，如“下午13:11”，“晚上22:11”*/

            Date today = new Date(System.currentTimeMillis());
            Date otherDay = new Date(timesamp);
            int dayInterval = daysBetween(today, otherDay);
            if (dayInterval == 0) {
                // The hour is 0 to 23 from the HH pattern, e.g. 12:30 gives 12 and so 中午, and
                // 18:00 gives 18 and so 晚上.
                SimpleDateFormat simpleDataFormat = new SimpleDateFormat("HH",Locale.getDefault());
                int hour =Integer
                        .parseInt(simpleDataFormat.format(otherDay));
                if (hour < 6) {
                    result = "凌晨"+getHourAndMin(timesamp);
                } else if (hour < 12) {
                    result = "早上"+getHourAndMin(timesamp);
                } else if (hour < 13) {
                    result = "中午"+getHourAndMin(timesamp);
                } else if (hour < 18) {
                    result = "下午"+getHourAndMin(timesamp);
                } else {
                    result = "晚上"+getHourAndMin(timesamp);
                }
            }
            /*如果时间为昨天，则为昨天+时分，如“昨天 13:11”*/
			 else if (dayInterval == 1) {
				 result = "昨天 " +getHourAndMin(timesamp);
			 }

			/* 不在同一年显示年月；同一周内显示星期几；否则显示月日 */
			 else {

				 // A different calendar year shows only year and month, even for a timestamp a few
				 // days back across New Year.
				 SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyy",Locale.getDefault());
				 int otherYear = Integer
						 .parseInt(simpleDataFormat
								 .format(otherDay));
				 int year = Integer
						 .parseInt(simpleDataFormat
								 .format(today));
				 if(otherYear!=year){
					 return getYearMonth(timesamp);
				 }else{
					 Calendar calendar = Calendar.getInstance();
					 // Week numbering follows the default locale's first day of week. The current
					 // week is read before the calendar is moved to the timestamp.
					 int week = calendar.get(Calendar.WEEK_OF_YEAR);
					 calendar.setTimeInMillis(timesamp);
					 int otherWeek =calendar.get(Calendar.WEEK_OF_YEAR);
					if(week==otherWeek)
					{
						// EEEE gives the full weekday name in the default locale.
						SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
						return format.format(new Date(timesamp));
					}else return getMonthDay(timesamp);
				 }

			 }
        }

        return result;
    }

	/*获取日期：今天、昨天或日*/

    public static String getGUDay(long timesamp) {
        // Day differences 0 and 1 give 今天 and 昨天; anything else, including future dates, gives the
        // two-digit day of the month.
        SimpleDateFormat sdf = new SimpleDateFormat("dd",Locale.getDefault());
        Date today = new Date(System.currentTimeMillis());
        Date otherDay = new Date(timesamp);
        int dayInterval = daysBetween(today, otherDay);
        String result = "";

        switch (dayInterval) {
            case 0:
                result = "今天";
                break;
            case 1:
                result = "昨天";
                break;
            default:
                result =sdf.format(otherDay);
                break;
        }
        return result;
    }

	/*获取中文月份*/

    public static String getGUMonth(long timesamp) {

        // Parsing MM yields 1 to 12, so the default branch only ever serves December.
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat("MM",Locale.getDefault());
        Date otherDay = new Date(timesamp);
        int otherMonth = Integer.parseInt(simpleDataFormat
                .format(otherDay));
        switch (otherMonth) {
            case 1:
                return "一月";
            case 2:
                return "二月";
            case 3:
                return "三月";
            case 4:
                return "四月";
            case 5:
                return "五月";
            case 6:
                return "六月";
            case 7:
                return "七月";
            case 8:
                return "八月";
            case 9:
                return "九月";
            case 10:
                return "十月";
            case 11:
                return "十一月";
            default:
                return "十二月";
        }
    }

    /**
     * 判断两个时间是否为同一天
     */
    public static boolean areSameDay(long dateA,long dateB)
    {
        // Compares the year, month and day fields in the default time zone, so two instants hours
        // apart can match while two a millisecond apart across midnight do not.
        Calendar calDateA = Calendar.getInstance();
        calDateA.setTime(new Date(dateA));

        Calendar calDateB = Calendar.getInstance();
        calDateB.setTime(new Date(dateB));

        return calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR)
                && calDateA.get(Calendar.MONTH) == calDateB.get(Calendar.MONTH)
                && calDateA.get(Calendar.DAY_OF_MONTH) == calDateB.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 两个时间相差的天数（按本地日期，含年月），如昨天为 1
     */
    private static int daysBetween(Date today, Date otherDay)
    {
        // Shifting each instant by its own zone offset, daylight saving included, makes integer
        // division by 86400000 (milliseconds per day) count the local midnights crossed. Example
        // at UTC+8: 00:30 today and 23:30 yesterday are one hour apart but fall on consecutive day
        // numbers, giving 1.
        long a = today.getTime() + TimeZone.getDefault().getOffset(today.getTime());
        long b = otherDay.getTime() + TimeZone.getDefault().getOffset(otherDay.getTime());
        return (int) (a / 86400000L - b / 86400000L);
    }

}
