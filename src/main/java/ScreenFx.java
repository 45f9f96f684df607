/**
 * Holds up to 15 timers. Each row is elapsed ms, deadline, posted tag and repeat period (0 for
 * one-shot). A negative elapsed marks a free slot.
 */
public final class ScreenFx
{
	/** Смещение во времени **/
	public static long elapsedOffset = 0;

	//структура таймеров исчисляющая прошедшее время
	private static int[][] timers = new int[15][4];
	//признаки приостановленных таймеров
	private static boolean[] timerPaused = new boolean[15];
	//количество таймеров
	private static int timerCount = 0;

	// Элементы расчета скриптового времени
	private static long lastTime = 0;
	private static long currentTime = 0;
	private static int delta = 0;

	/**
	 * Расчет времянки
	 */

	public static final void tick()
	{
		// Считаем сколько прошло времени с начала прошлого тика
		lastTime = currentTime;
		currentTime = System.currentTimeMillis();
		// The first tick has no earlier time to count from: it only starts the count.
		if( lastTime == 0 )
		{
			lastTime = currentTime;
			elapsedOffset = 0;
		}
		if( elapsedOffset > 0 )
		{
			// Moving lastTime forward drops the offset from this tick: 100 ms of real time with an
			// offset of 40 gives a delta of 60.
			lastTime += elapsedOffset;
			elapsedOffset = 0;
		}
		delta = (int)(currentTime - lastTime);

		// Обновить таймеры
		for( int i = 0; i < timerCount; ++i ) if( timers[i][0] >= 0 && timerPaused[i] == false )
		{
			timers[i][0] += delta;

			// A repeating timer keeps counting and moves its deadline one period on. A one-shot
			// timer frees its slot after posting.
			if( timers[i][0] >= timers[i][1] )
			{
				// Элемент закольцован? Если закольцован - предпочтения по обработке - у
				// элемента.
				if( 0 != timers[i][3] ) timers[i][1] += timers[i][3];
				// Или нет - то таймаут.
				else timers[i][0] = -1;
				// В любом случае нотифицируем сценарий о срабатывании таймера.
				KeyFlags.setKey(timers[i][2]);
			}
		}
	}

	public static final void reset()
	{
		for( int i = 0; i < 15; ++i ) timers[i][0] = -1;
	}

	public static final int schedule(int duration, int tag, boolean repeat)
	{

		// Ищем свободный элемент
		int idx = 0, i;
		for( i = 0; i < timerCount; ++i )
			if( timers[i][0] < 0 )
			{
				idx = i;
				break;
			}

		// Или создаем новый
		if( i == timerCount ) idx = timerCount++;

		configure(idx, 0, duration, tag, repeat);

		return idx;
	}

	public static final int getTag(int idx)
	{
		if( idx < 0 ) return -1;
		return timers[idx][2];
	}

	public static final void configure(int idx, int startTime, int duration, int tag, boolean repeat)
	{
		if( idx < 0 ) return;
		timers[idx][0] = startTime;
		timers[idx][1] = startTime + duration;
		timers[idx][2] = tag;
		timers[idx][3] = repeat ? duration : 0;
		// A timer counts only while timerPaused is false, so one-shot timers start paused until
		// resume.
		timerPaused[idx] = true;
		if( true == repeat ) resume(idx);
	}

	public static final void rewind(int idx)
	{
		if( idx < 0 ) return;
		// A one-shot timer (period 0) keeps its deadline, its interval.
		if( 0 != timers[idx][3] ) timers[idx][1] = timers[idx][3];
		timers[idx][0] = 0;

	}

	public static final void cancel(int idx)
	{
		if( idx < 0 ) return;

		timers[idx][0] = -1;
	}

	public static final void resume(int idx)
	{
		if( idx < 0 ) return;
		timerPaused[idx] = false;
	}

	public static final void pause(int idx)
	{
		if( idx < 0 ) return;
		timerPaused[idx] = true;
	}

	public static final int getElapsed(int idx)
	{
		if( idx < 0 ) return 0;
		return (int)( timers[idx][0] - elapsedOffset );
	}

}
