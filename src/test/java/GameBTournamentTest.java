import static org.junit.Assert.assertEquals;

import com.cyreria.Phone;

import org.junit.Test;

/** A stage tournament takes its fee once, moves the player up its bracket and ends on the win pages. */
public class GameBTournamentTest {

  @Test
  public void theFeeIsPaidOnceAndThreeWinsLeadToTheWinPages() throws Exception {
    GameBMenu.newCareer();
    MenuSystem.matchOptions[2] = 1;  // one goal wins
    GameBMenu.key(Phone.FIRE);       // stage 0 -> stage hub (28)
    GameBMenu.key(Phone.DOWN);
    GameBMenu.key(Phone.DOWN);       // tournament: between rounds the hub keeps the cursor here
    int[] rounds = (int[]) GameBMenu.value("tournamentRound");
    byte[] bracket = ((byte[][]) GameBMenu.value("stageResults"))[0];
    for (int round = 0; round < 3; round++) {
      GameBMenu.key(Phone.FIRE);     // line-up (37)
      GameBMenu.key(Phone.FIRE);     // bracket (39)
      assertEquals(39, GameBMenu.screen());
      int budget = GameBMenu.get("budget");
      GameBMenu.key(Phone.FIRE);     // start: stage 0's fee of 200 is paid when the quarter-final starts
      assertEquals(round == 0 ? budget - 200 : budget, GameBMenu.get("budget"));
      assertEquals(34, MenuSystem.gameMode);
      GameBFriendlyMatchTest.waitForPhase(6, 1);
      GameBFriendlyMatchTest.scoreFromKickOff();
      GameBFriendlyMatchTest.waitForResults();
      GameBMenu.key(Phone.FIRE);     // results -> points (43)
      if (round == 1) {
        for (int stage = 1; stage < 10; stage++) {
          rounds[stage] = 3;         // the other nine tournaments won: the final leads to page 41 too
        }
      }
      GameBMenu.key(Phone.FIRE);
      assertEquals(round + 1, rounds[0]);
      if (round < 2) {
        assertEquals(28, GameBMenu.screen());
        assertEquals(-2, bracket[16 + 8 * round]);   // the player's team in the next round's slot
      }
    }
    assertEquals(40, GameBMenu.screen());
    assertEquals(3, GameBMenu.get("unlockedStage"));
    GameBMenu.key(Phone.FIRE);
    assertEquals(41, GameBMenu.screen());
    GameBMenu.key(Phone.FIRE);
    assertEquals(28, GameBMenu.screen());
  }
}
