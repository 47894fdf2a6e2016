/*
 * Picks a greeting for the current time of day from the local clock hour.
 */
package xs.Utils;

import java.util.Date;

public class StrUtils {
	
	/**
	 * 取得时段问候语
	 * @return
	 */
		public static String sayHello()
		{
			String retstr = "";
			// Hour 0 to 23 in the default time zone; for example, 12 falls in [11,13) for the noon
			// greeting, and 19 to 23 reach the final branch.
			int nowhour = new Date().getHours();
			if (0<=nowhour && nowhour<11)
			{
				retstr = "早上好!";
			}
			else
			if (11<=nowhour && nowhour<13)
			{
				retstr = "中午好!";
			}
			else
			if (13<=nowhour && nowhour<17)
			{
				retstr = "下午好!";
			}
			else
			if (17<=nowhour && nowhour<19)
			{
				retstr = "傍晚好!";
			}
			else
				retstr = "晚上好!";
			return retstr;
		}
		 
		}
