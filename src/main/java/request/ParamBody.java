package request;

/**
 * Body of the user-info calls of ApiService that take a ParamBody.
 */
public class ParamBody {
}
