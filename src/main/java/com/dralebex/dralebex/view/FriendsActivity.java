/*
 * Shows the signed-in user's friends and pending friend requests in a swipeable list, and lets the
 * user rename, delete, accept or refuse them. Loading runs as a chain of broadcasts. initData asks
 * ApiManager for the first list, and the receiver requests the next list after each success. The
 * final response copies the accumulated friendVosTemp into friendVos and refreshes FriendAdapter.
 * Each row action, whether from a swipe button or the tap menu, calls an ApiManager endpoint, and
 * its response broadcast triggers reloadData, which restarts the chain. The receiver is registered
 * in onResume and unregistered in onPause, and onResume also decides whether a reload is due.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import app.model.RecordingEntry;

import app.media.AppUtils;

import app.media.Logger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;

import swipe.BaseViewHolder;
import swipe.ButtonLabel;
import swipe.EmptyViewHolder;
import swipe.ItemTouchHelperCallback;

import io.reactivex.functions.Consumer;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import rx.RxViews;

/**
 * The row type from RecordingEntry.getType drives titles, buttons and endpoints throughout. Type 0
 * rows show the nickname and offer rename and delete. Type 1 rows are titled
 * friend_status_wait_ack and can only be deleted. Any other type is titled friend_status_ask_me
 * and offers agree and disagree.
 */
public class FriendsActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle;
    private ImageView btAdd;
    private RecyclerView rvFriends;
    /**
     * Rows currently shown by FriendAdapter, indexed by adapter position in every action handler;
     * replaced wholesale only when the BOTH list response arrives with a list.
     */
    private List<RecordingEntry> friendVos = new ArrayList<>();
    /**
     * Buffer that collects the self, other and both lists during one load; cleared by a successful
     * self response and again after being published to friendVos.
     */
    private List<RecordingEntry> friendVosTemp = new ArrayList<>();
    private FriendAdapter mAdapter;
    private SwipeRefreshLayout srl;
    /**
     * Static, so it can be set without a reference to this activity; onResume reads it and clears
     * it before deciding whether to call initData.
     */
    public static boolean dataHasChanged;
    /**
     * Wall-clock milliseconds of the last load started from onResume; 0 means none yet, which lets
     * the first resume load without the one-second check.
     */
    private long time = 0L;


    /**
     * Turns the spinner on and starts the self, other, both request chain. The spinner is turned
     * off when the BOTH response arrives or when a failed response stops the chain.
     */
    private void initData() {
        srl.setRefreshing(true);
        ApiManager.getInstance().getSelfFriendsList(LoginActivity.getLoginToken());
    }

    @SuppressLint("CheckResult")
    private void initEvents() {
        // Both buttons route to onClick, which tells them apart by view id; this must run after
        // initView has assigned the fields.
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(btAdd).subscribe(this::onClick);
    }

    private void initSwipe() {
        // Swipe buttons are resolved per row type when pressed, and the labels are compared by
        // reference against the four instances built in FriendAdapter's constructor.
        ItemTouchHelperCallback itemCb
                = new ItemTouchHelperCallback(false,
                new ItemTouchHelperCallback.SwipeCallback() {
                    @Override
                    public int getMovementFlags(RecyclerView recyclerView,
                                                RecyclerView.ViewHolder viewHolder) {
                        return 1;
                    }

                    @Override
                    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder,
                                                  int actionState) {
                    }

                    @Override
                    public void onButtonClick(ItemTouchHelperCallback itemCb,
                                              RecyclerView.ViewHolder viewHolder,
                                              ButtonLabel buttonLabel) {
                        super.onButtonClick(itemCb, viewHolder, buttonLabel);
                        // The adapter position is read at press time, so it refers to whatever row
                        // the holder currently shows.
                        final int position = viewHolder.getAdapterPosition();
                        int type = friendVos.get(position).getType();
                        if (type == 0) {
                            // For type 0 the buttons are rename and delete, matching what
                            // onCreateViewHolder adds for that view type.
                            if (buttonLabel == mAdapter.neutralTextStyle) {
                                showRenameDialog2(FriendsActivity.this, position,
                                        nickNameOf(FriendsActivity.this, friendVos.get(position)));
                            } else if (buttonLabel == mAdapter.dangerTextStyle) {
                                // Type 0 deletion goes through a confirmation dialog that calls
                                // deleteBothFriend, while the other types call their delete
                                // endpoint at once.
                                confirmDelete(FriendsActivity.this,
                                        type, friendVos.get(position).getFriendId());
                            }
                        } else if (type == 1) {
                            if (buttonLabel == mAdapter.dangerTextStyle) {
                                ApiManager.getInstance().deleteSelfFriend(LoginActivity.getLoginToken(),
                                        friendVos.get(position).getFriendId());
                            }
                        } else {
                            if (buttonLabel == mAdapter.neutralActionStyle) {
                                // Accepting passes the entry's userId, whereas every delete and
                                // rename call passes friendId.
                                ApiManager.getInstance().agreeAddFriend(LoginActivity.getLoginToken(),
                                        friendVos.get(position).getUserId());
                            } else if (buttonLabel == mAdapter.dangerActionStyle) {
                                ApiManager.getInstance().deleteOtherFriend(LoginActivity.getLoginToken(), friendVos.get(position).getFriendId());
                            }
                        }
                        // Runs after any button press, whether or not a label matched.
                        itemCb.close();
                    }
                });
        itemCb.attachToRecyclerView(rvFriends);
        // The default params give rows full width and content height when an inflated view lacks
        // its own params.
        rvFriends.setLayoutManager(new LinearLayoutManager(this) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // The adapter is created here, so the receiver's notifyDataSetChanged relies on initSwipe
        // having run in onCreate before any response arrives.
        mAdapter = new FriendAdapter(FriendsActivity.this);
        rvFriends.setAdapter(mAdapter);
    }

    private void initView() {
        btnBack = findViewById(R.id.linear_header_back_button);
        tvTitle = findViewById(R.id.linear_header_title);
        btAdd = findViewById(R.id.ic_header_add);
        rvFriends = findViewById(R.id.rv_friends);
        btAdd.setImageResource(R.drawable.ic_friend_add);
        tvTitle.setText(R.string.friends_title);
        srl = findViewById(R.id.srl_friends);
        // A pull-to-refresh reloads through reloadData, bypassing the one-second check that
        // onResume applies.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData(FriendsActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both header views share this listener; any other id is ignored.
        int id = v.getId();
        if (id == R.id.linear_header_back_button) {
            finish();
        } else if (id == R.id.ic_header_add) {
            startActivity(new Intent(this, AddFriendActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        // initView must come first, because initEvents and initSwipe use the views it finds. No
        // data is requested here; the first onResume sees an empty list and loads it.
        initView();
        initEvents();
        initSwipe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume, so list and action responses are handled only
        // while the screen is resumed.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("123mtr", "onResume: ");
        // From Android 13 a runtime-registered receiver must state whether it is exported, and
        // NOT_EXPORTED limits it to broadcasts from this app; the flag does not exist on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, getFilter());
        }
        // A reload is wanted when nothing is shown yet or dataHasChanged was set. The flag is
        // cleared even when the time check below then skips the load. For example, with time at
        // 10000, a resume at 10600 is skipped, while one at 11200 loads and moves time to 11200.
        if (friendVos.size() == 0 || dataHasChanged) {
            dataHasChanged = false;
            if (time == 0L) {
                time = System.currentTimeMillis();
                initData();
            } else {
                // Skip reloads requested within a second of the last one
                if(System.currentTimeMillis() - time > 1000) {
                    time = System.currentTimeMillis();
                    initData();
                }
            }
        }
    }

    /**
     * Lists the same eight actions the receiver switches on; an action handled there but left out
     * here would never be delivered.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_AGREE_ADD_FRIEND_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_BOTH_FRIENDS_LIST_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_SELF_FRIENDS_LIST_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_OTHER_FRIENDS_LIST_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_BOTH_FRIEND_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_SELF_FRIEND_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_DELETE_OTHER_FRIEND_RESPONSE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_RENAME_FRIENDS_NICKNAME_RESPONSE");
        return filter;
    }

    /**
     * Reads friendVos directly instead of keeping its own copy, so any change to that list must be
     * followed by a notify call.
     */
    class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The four swipe labels are built once and shared by every holder, so reference equality
         * identifies which one was pressed.
         */
        final ButtonLabel neutralTextStyle;
        final ButtonLabel dangerTextStyle;
        final ButtonLabel neutralActionStyle;
        final ButtonLabel dangerActionStyle;

        /**
         * View type for the placeholder row; returned only when friendVos is empty, so it never
         * clashes with an entry's type.
         */
        final int emptyType = -1000;
        private boolean emptyMode = false;

        public FriendAdapter(Context context) {
            String vv = getString(R.string.addfriendm);
            int size = 16;
            // The button padding shrinks from 16dp to 6dp when the addfriendm text is longer than
            // five characters once upper-cased; for example, an eight-character label gives 6dp.
            if (vv.toUpperCase().length() > 5) {
                size = 6;
            }
            // One builder is reused, so the text size, color and padding set here carry into all
            // four labels, and each build takes the text and background set just before it.
            ButtonLabel.Builder builder = new ButtonLabel.Builder()
                    .setTextSize(AppUtils.spToPx(context, 14))
                    .setTextColor(Color.WHITE)
                    .setPadding((int) AppUtils.dpToPx(App.getInstance()
                            .getApplicationContext(), size));

            neutralTextStyle = builder.setText(getString(R.string.rename).toUpperCase())
                    .setBackgroundColor(Color.parseColor("#808080"))
                    .build();

            dangerTextStyle = builder.setText(getString(R.string.delete_normal).toUpperCase())
                    .setBackgroundColor(Color.parseColor("#FF0000"))
                    .build();

            neutralActionStyle = builder.setText(getString(R.string.agree).toUpperCase())
                    .setBackgroundColor(Color.parseColor("#808080"))
                    .build();

            dangerActionStyle = builder.setText(getString(R.string.disagree).toUpperCase())
                    .setBackgroundColor(Color.parseColor("#FF0000"))
                    .build();

        }

        @Override
        public int getItemCount() {
            // A placeholder row is counted only when emptyMode is on and there are no entries.
            // Otherwise the count is the entry count, which can be 0.
            if (emptyMode) {
                if(friendVos.isEmpty()) {
                    return 1;
                } else {
                    return friendVos.size();
                }
            } else {
                return friendVos.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the entry's own type lets onCreateViewHolder choose buttons per type, and
            // holders are recycled only among rows of the same type.
            if (friendVos.isEmpty()) {
                return emptyType;
            } else {
                return friendVos.get(position).getType();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof BaseViewHolder) {
                TextView tvTitle = holder.itemView.findViewById(R.id.tv_friend_nickname);
                TextView tvSummary = holder.itemView.findViewById(R.id.tv_friend_account);
                ImageView avatar = holder.itemView.findViewById((R.id.iv_avatar));
                // The summary line shows getAccount's choice among email, phone and account.
                tvSummary.setText(getAccount(friendVos.get(position)));
                int type = friendVos.get(position).getType();
                // Type 0 shows the nickname with the friend-head fallback image. Other types show
                // a status string in place of the nickname, with the ask-me fallback image.
                if (type == 0) {
                    showAvatar(FriendsActivity.this, avatar, R.drawable.ic_friend_head,
                            friendVos.get(position).getAvatarUrl());
                    tvTitle.setText(nickNameOf(FriendsActivity.this, friendVos.get(position)));
                } else if (type == 1) {
                    showAvatar(FriendsActivity.this, avatar, R.drawable.ic_friend_askme,
                            friendVos.get(position).getAvatarUrl());
                    tvTitle.setText(R.string.friend_status_wait_ack);
                } else {
                    showAvatar(FriendsActivity.this, avatar, R.drawable.ic_friend_askme,
                            friendVos.get(position).getAvatarUrl());
                    tvTitle.setText(R.string.friend_status_ask_me);
                }
            } else if (holder instanceof EmptyViewHolder) {
                TextView textView = holder.itemView.findViewById(R.id.empty_holder_text);
                textView.setText("");
            }
        }

        @NonNull
        @SuppressLint("CheckResult")
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
            // An item row is inflated unless the list is empty and the placeholder type was
            // requested.
            if (!friendVos.isEmpty() || viewType != emptyType) {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_friend, parent, false);
                final BaseViewHolder holder = new BaseViewHolder(root);
                // The buttons mirror the swipe handler: rename and delete for type 0, delete only
                // for type 1, and agree and disagree otherwise.
                if (viewType == 0) {
                    holder.addButton(neutralTextStyle);
                    holder.addButton(dangerTextStyle);
                } else if (viewType == 1) {
                    holder.addButton(dangerTextStyle);
                } else {
                    holder.addButton(neutralActionStyle);
                    holder.addButton(dangerActionStyle);
                }
                // The position is read on each click instead of being captured, because the holder
                // may be rebound to another row. NO_POSITION occurs while a row is being removed
                // or before layout, and such clicks are dropped.
                RxViews.clicks(root).subscribe(new Consumer<View>() {
                    @Override
                    public void accept(@NonNull View t) {
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        showOperatingMenu(FriendsActivity.this, holder.getAdapterPosition());
                    }
                });

                return holder;
            } else {
                View root = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.empty_holder_layout, parent, false);
                return new EmptyViewHolder(root);
            }
        }
    }

    /**
     * getChildAt indexes the ListView's currently attached children, so pos is a visible-child
     * index, not an adapter position.
     */
    private View getViewByPosition(ListView listView, int pos) {
        return listView.getChildAt(pos);
    }

    /**
     * Loads the URL as a circle-cropped image; res serves both as the placeholder while loading
     * and as the error image if loading fails.
     */
    private void loadBitmap(ImageView imageView, int res, String data) {
        Glide.with(this)
                .load(data)
                .apply(((RequestOptions) RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(res))
                        .error(res))
                .into(imageView);
    }

    /**
     * Picks the most specific contact: email beats phone, which beats account. For example, an
     * entry with both phone and email set shows the email, and with both empty it shows the
     * account.
     */
    private String getAccount(RecordingEntry entry) {
        String account = entry.getAccount();
        if (!TextUtils.isEmpty(entry.getPhone())) {
            account = entry.getPhone();
        }
        if (!TextUtils.isEmpty(entry.getEmail())) {
            account = entry.getEmail();
        }
        return account;
    }

    private String getNickName(RecordingEntry entry) {
        return entry.getNickname();
    }

    /**
     * This and the other static helpers below only forward to the matching instance method on the
     * given activity.
     */
    private static String nickNameOf(FriendsActivity mActivity, RecordingEntry friendVo) {
        return mActivity.getNickName(friendVo);
    }

    private static void showAvatar(FriendsActivity mActivity, ImageView imageView,
                                   int res, String data) {
        mActivity.loadBitmap(imageView, res, data);

    }

    private static void confirmDelete(FriendsActivity mActivity, int type, long friendId) {
        mActivity.showDeleteDialog(type, friendId);
    }

    private static void showOperatingMenu(FriendsActivity mActivity, int position) {
        mActivity.showOperatingDialog(position);
    }

    private static void showRenameDialog2(FriendsActivity mActivity, int position, String hint) {
        mActivity.showRenameDialog(position, hint);
    }

    @SuppressLint("CheckResult")
    private void showDeleteDialog(int type,  long id) {
        final AlertDialog dialog = new AlertDialog.Builder(this,
                R.style.CustomDialog).create();
        final View root = LayoutInflater.from(this)
                .inflate(R.layout.delete_confirm_dialog_layout, null);
        LinearLayout llContent = root.findViewById(R.id.input_content);
        LinearLayout llButtons = root.findViewById(R.id.buttons);
        Button btConfirm = root.findViewById(R.id.bt_confirm);
        Button btCancel = root.findViewById(R.id.bt_cancel);
        TextView tvTitle = root.findViewById(R.id.dlg_title);
        tvTitle.setText(getString(R.string.desc_remove_friend));
        btConfirm.setText(R.string.connect_ok);

        // The shared confirm layout is reused with its input section hidden and its button row
        // shown.
        llContent.setVisibility(View.GONE);
        llButtons.setVisibility(View.VISIBLE);
        // The dialog is stored in the cancel button's tag, and the listener reads it back from the
        // clicked view.
        btCancel.setTag(dialog);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });

        RxViews.clicks(btConfirm).subscribe(unit -> {
            if(type == 0) {
                ApiManager.getInstance().deleteBothFriend(LoginActivity.getLoginToken(), id);
            } else if (type == 1) {
                ApiManager.getInstance().deleteSelfFriend(LoginActivity.getLoginToken(), id);
            } else {
                ApiManager.getInstance().deleteOtherFriend(LoginActivity.getLoginToken(), id);
            }
            // The dialog closes as soon as the request is sent; the outcome comes back through the
            // receiver, which shows any failure and reloads the list.
            dialog.cancel();
        });
        // setContentView follows show() because AlertDialog installs its own content when first
        // shown, which would replace a layout set earlier. Clearing FLAG_ALT_FOCUSABLE_IM lets the
        // soft keyboard open for fields inside the dialog.
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(root);
    }

    @SuppressLint("CheckResult")
    private void showOperatingDialog(final int position) {
        final AlertDialog dialog = new AlertDialog.Builder(this,
                R.style.CustomDialog).create();
        final View root = LayoutInflater.from(this).inflate(R.layout.operate_friend_overlay, null);
        TextView tOp1 = root.findViewById(R.id.top_op1);
        View tDash = root.findViewById(R.id.top_dash);
        TextView tOp2 = root.findViewById(R.id.top_op2);
        TextView tCancel = root.findViewById(R.id.top_cancel);
        // The type is read once, when the menu opens, and decides both the labels and what each
        // option does.
        final int type = friendVos.get(position).getType();
        switch (type) {
            case 0:
                tOp1.setText(getString(R.string.rename_friend));
                tOp2.setText(getString(R.string.delete_normal));
                break;
            case 2:
                tOp1.setText(getString(R.string.agree));
                tOp2.setText(getString(R.string.disagree));
                break;
            // Type 1, and any type other than 0 or 2, keeps only the delete option in the second
            // slot, hiding the first option and its divider.
            default:
                tOp1.setVisibility(View.GONE);
                tDash.setVisibility(View.GONE);
                tOp2.setText(getString(R.string.delete_normal));
                break;

        }
        // The first option acts only for types 2 and 0. It accepts the request by userId, or opens
        // the rename dialog with the current nickname as the hint.
        RxViews.clicks(tOp1).subscribe(new Consumer<View>() {
            @Override
            public void accept(@NonNull View t) {
                dialog.dismiss();
                switch (type) {
                    case 2:
                        ApiManager.getInstance().agreeAddFriend(LoginActivity.getLoginToken(),
                                friendVos.get(position).getUserId());
                        break;
                    case 0:
                        showRenameDialog(position, nickNameOf(FriendsActivity.this,
                                friendVos.get(position)));
                        break;
                }
            }
        });

        RxViews.clicks(tOp2).subscribe(new Consumer<View>() {
            @Override
            public void accept(@NonNull View t) {
                dialog.dismiss();
                // Type 0 deletion goes through the confirmation dialog, while types 1 and 2 call
                // their endpoint at once. Other types do nothing here.
                switch (type) {
                    case 0:
                        confirmDelete(FriendsActivity.this, type,
                                friendVos.get(position).getFriendId());
                        break;
                    case 1:
                        ApiManager.getInstance().deleteSelfFriend(LoginActivity.getLoginToken(), friendVos.get(position).getFriendId());
                        break;
                    case 2:
                        ApiManager.getInstance().deleteOtherFriend(LoginActivity.getLoginToken(), friendVos.get(position).getFriendId());
                        break;
                }
            }
        });

        tCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(root);
    }

    @SuppressLint("CheckResult")
    private  void showRenameDialog(int position, String hint) {
        final AlertDialog dialog = new AlertDialog.Builder(this,
                R.style.CustomDialog).create();
        final View root = LayoutInflater.from(this)
                .inflate(R.layout.delete_confirm_dialog_layout, null);
        LinearLayout llContent = root.findViewById(R.id.input_content);
        LinearLayout llButtons = root.findViewById(R.id.buttons);
        Button btConfirm = root.findViewById(R.id.bt_confirm);
        // Uses the same layout as the delete dialog, but with the header divider and the input
        // section visible and the button row hidden.
        root.findViewById(R.id.dlg_header_divider).setVisibility(View.VISIBLE);
        Button btCancel = root.findViewById(R.id.bt_cancel);
        TextView tvTitle = root.findViewById(R.id.linear_header_title);
        EditText etNickname = root.findViewById(R.id.nickname);
        llButtons.setVisibility(View.GONE);
        llContent.setVisibility(View.VISIBLE);

        btConfirm.setText(R.string.connect_ok);
        tvTitle.setText(R.string.desc_rename_friends);
        // The current nickname is only a hint, so the field starts empty and must be filled in
        // even to keep the same name.
        etNickname.setHint(hint);
        etNickname.setBackgroundResource(R.drawable.selector_dashed_account);
        btCancel.setTag(dialog);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AlertDialog) v.getTag()).cancel();
            }
        });

        RxViews.clicks(btConfirm).subscribe(unit -> {
            String nickname = etNickname.getText().toString();
            if("".equals(nickname)) {
                App.showToast(getString(R.string.enter_nickname_please));
                return;
            }
            // Names over 32 characters are rejected, and the same limit is formatted into the
            // message; for example, a 33-character name triggers this.
            if(nickname.length() > 32) {
                App.showToast(String.format(getString(R.string.account_length_pattern),
                        32));
                return;
            }
            // Rejects any input that AppUtils.sanitize would change, since the sanitized text must
            // equal the input exactly.
            if (!nickname.equals(AppUtils.sanitize(nickname))) {
                App.showToast(getString(R.string.desc_only_normal));
                return;
            }
            // The rename is keyed by the row's friendId, and the response broadcast triggers a
            // reload.
            ApiManager.getInstance().renameFriendNickname(LoginActivity.getLoginToken(),
                    nickname, friendVos.get(position).getFriendId());
            dialog.cancel();
        });
        dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setContentView(root);
    }

    // Friend lists arrive in sequence: self, then other, then both, which publishes the merged list.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // On success the next request is sent before this list is read. A null list
                // therefore still lets the chain continue, but the buffer is not cleared.
                case "com.dralebex.dralebex.api.ACTION_GET_SELF_FRIENDS_LIST_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                        ApiManager.getInstance().getOtherFriendsList(LoginActivity.getLoginToken());
                        ArrayList<RecordingEntry> list =
                                (ArrayList<RecordingEntry>) intent.getSerializableExtra("FriendVo");
                        Logger.logInfo("123mtr", "onReceive: SELF_");
                        if(list == null) break;
                        // Clearing here starts a fresh accumulation; the other and both responses
                        // only append to it.
                        friendVosTemp.clear();
                        friendVosTemp.addAll(list);
                    } else {
                        // A failure ends the chain, so the spinner is turned off here rather than
                        // in the BOTH branch.
                        srl.setRefreshing(false);
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    break;
                }
                case "com.dralebex.dralebex.api.ACTION_GET_OTHER_FRIENDS_LIST_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                        ArrayList<RecordingEntry> list =
                                (ArrayList<RecordingEntry>) intent.getSerializableExtra("FriendVo");
                        ApiManager.getInstance().getBothFriendsList(LoginActivity.getLoginToken());
                        Logger.logInfo("123mtr", "onReceive: OTHER_");
                        if(list == null) break;
                        friendVosTemp.addAll(list);
                    } else {
                        srl.setRefreshing(false);
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    break;
                }
                case "com.dralebex.dralebex.api.ACTION_GET_BOTH_FRIENDS_LIST_RESPONSE": {
                    // The spinner stops here whether the response succeeded or not, because this
                    // is the chain's last step.
                    srl.setRefreshing(false);
                    Logger.logInfo("123mtr", "onReceive: BOTH_");

                    String msg = intent.getStringExtra("message");
                    if ("success".equals(msg)) {
                        ArrayList<RecordingEntry> list =
                                (ArrayList<RecordingEntry>) intent.getSerializableExtra("FriendVo");
                        // Only a non-null list replaces the shown rows. Otherwise friendVos keeps
                        // its previous content and the buffer keeps what it collected.
                        if(list != null) {
                            friendVosTemp.addAll(list);
                            // friendVos is cleared before addAll so rows are replaced, not
                            // appended. The buffer is cleared only after copying, so the adapter's
                            // list keeps the entries.
                            friendVos.clear();
                            friendVos.addAll(friendVosTemp);
                            mAdapter.notifyDataSetChanged();
                            friendVosTemp.clear();
                        }
                    } else {
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    break;
                }

                // The action responses share one pattern: a toast on failure, then a full reload
                // either way so the list reflects the server.
                case "com.dralebex.dralebex.api.ACTION_AGREE_ADD_FRIEND_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {

                    } else {
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    reloadData(FriendsActivity.this);
                    break;
                }
                // Rename is the only action that also confirms success with a toast.
                case "com.dralebex.dralebex.api.ACTION_RENAME_FRIENDS_NICKNAME_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                        App.showToast(getString(R.string.success));
                    } else {
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    reloadData(FriendsActivity.this);
                    break;
                }
                case "com.dralebex.dralebex.api.ACTION_DELETE_OTHER_FRIEND_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                    } else {
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    reloadData(FriendsActivity.this);
                    break;
                }

                case "com.dralebex.dralebex.api.ACTION_DELETE_SELF_FRIEND_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                    } else {
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    reloadData(FriendsActivity.this);
                    break;
                }
                case "com.dralebex.dralebex.api.ACTION_DELETE_BOTH_FRIEND_RESPONSE": {
                    String msg = intent.getStringExtra("message");
                    if (msg.equals("success")) {
                    } else {
                        App.showToast(getString(R.string.friend_not_exist));
                    }
                    reloadData(FriendsActivity.this);
                    break;
                }
            }
        }
    };

    /**
     * Restarts the chain through initData; unlike onResume, it neither checks nor updates time.
     */
    private static void reloadData(FriendsActivity mActivity) {
        mActivity.initData();
    }
}
