package account;

/**
 * How the signed-in account is shown: its nick name and its e-mail (either may be missing).
 */
public class AccountInfo {
    private final String mNickName;
    private final String mEmail;

    public AccountInfo(String nickName, String email) {
        mNickName = nickName;
        mEmail = email;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getEmail() {
        return mEmail;
    }
}
