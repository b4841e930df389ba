package sellemex.tools;

public class NormalGeneratorT {
}
