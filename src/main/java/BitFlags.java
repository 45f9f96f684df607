/**
 * Keeps 320 on/off flags packed into five longs, flag n being bit n % 64 of word n / 64, plus a
 * snapshot taken by saveFlags. The first time a flag of 79 or above is set, setFlag scans
 * Game.levelTable for the current level's row whose third column holds that flag and stores that
 * row's index in Game.unlockIndex.
 */
public final class BitFlags
{
  private static final long[] flags = new long[5];
  private static long savedFlags[] = new long[5];
  
  //Flag operations
  public static final void setFlag(int flag)
  {
    // Example: flag 70 tests bit 6 of word 1. The level scan only runs when a flag goes from clear
    // to set.
    if ((flags[flag / 64] & (1L << (flag % 64))) == 0)    //If flag was not set previously
    {
      flags[flag / 64] |= 1L << (flag % 64);
      
      if (flag < 79) return;

      //If level is done, set unlock index
      for (int i = 0; i < 120; i++)
      {
        if (Game.levelTable[i][0] == Game.currentLevel)
        {
          if (Game.levelTable[i][2] == flag)
          {
            Game.unlockIndex = i;
          } 
        }
      }
    }
  }

  public static final void clearFlag(int flag)
  {
    flags[flag / 64] &= ~(1L << (flag % 64));
  }
  
  public static final boolean isFlag(int flag)
  {
    if ((flags[flag / 64] & (1L << (flag % 64))) != 0) return true;
    return false;
  }

  public static final void saveFlags()
  {
    for (int i = 0; i < 5; i++) savedFlags[i] = flags[i];
  }

  public static final void restoreFlags(int whichFlags)
  {
    switch (whichFlags)
    {
      //The entire main flags
      case 0:
        // Clears each flag that was set when saveFlags last ran, rather than copying the snapshot
        // back, so flags set since then stay set.
        for (int i = 0; i < 5; i++) flags[i] = flags[i] & (~savedFlags[i]);
      break;
      default:
      break;
    }
  }
  
  public static final boolean replaceFlag(int oldFlag, int newFlag)
  {
    if (!isFlag(oldFlag)) return false;
    clearFlag(oldFlag);
    // Goes through setFlag, so the new flag can update Game.unlockIndex.
    setFlag(newFlag);
    return true;
  }
 }
