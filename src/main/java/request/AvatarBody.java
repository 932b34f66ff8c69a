package request;

/**
 * Body of the avatar upload (ApiService.uploadAvatarLogo).
 */
public class AvatarBody {
}
