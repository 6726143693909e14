/*
 * Shows a player passed in as JSON, then asks the hosting MainActivity to request access to that
 * player's balance. When the reply comes it shows the player the server returned with a granted
 * message; errors are only logged. The host must be a MainActivity and the arguments must carry
 * the JSON under EXTRA_USER.
 */
package com.symelor.justhack.friend;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.symelor.justhack.MainActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.model.User;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.UserCallback;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Shows the user whose pattern was guessed, asks the server for access to the balance and shows
 * the user it returns.
 */
public class UserDetailFragment extends Fragment {

    public static final String EXTRA_USER = "user";

    private TextView profileName;
    private TextView balanceView;
    private TextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_detail, container, false);
        profileName = (TextView) view.findViewById(R.id.profile_name);
        balanceView = (TextView) view.findViewById(R.id.balance);
        messageView = (TextView) view.findViewById(R.id.message);

        // The code holds "code/=/hash/=/pattern" from AccountFragment, the proof of the guess.
        User user = new Gson().fromJson(getArguments().getString(EXTRA_USER), User.class);
        showUser(user);
        // intValue drops the fraction, so "1234.56" gives 1234; a null or non-numeric balance
        // throws here.
        int balance = new BigDecimal(user.getBalance()).intValue();
        ((MainActivity) getActivity()).requestAccess(user, balance, new UserCallback() {
            @Override
            public void onSuccess(User user) {
                showUser(user);
                messageView.setText(R.string.access_granted);
            }

            @Override
            public void onError(String error) {
                Logger.log("MainActivity", "requestAccess onError - " + error);
            }
        });
        return view;
    }

    public void showUser(User user) {
        profileName.setText(user.getName());
        // Locale.ENGLISH fixes the separators: a balance of "1234567.5" shows as "$1,234,567.50".
        balanceView.setText("$" + String.format(Locale.ENGLISH, "%,.2f", new BigDecimal(user.getBalance())));
    }
}
