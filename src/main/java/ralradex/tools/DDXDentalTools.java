package ralradex.tools;

public class DDXDentalTools {
}
