import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the handset's SMS billing, which is not rebuilt here. It sends nothing and answers
 * every send unpaid; only a test's own call to answerPaid makes it answer paid.
 */
public final class SmsClient {
   private static boolean paid = false;

   public SmsClient(MIDlet midlet, String image) {
   }

   static void answerPaid(boolean answer) {
      paid = answer;
   }

   public final boolean send(int id, boolean confirm) {
      return paid;
   }
}
