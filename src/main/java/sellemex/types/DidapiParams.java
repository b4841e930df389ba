package sellemex.types;

public class DidapiParams {
}
