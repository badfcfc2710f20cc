/*
 * Runs the premium screen, which has a status card for the signed-in user and two lists: one of
 * paid packs and one of packs unlocked by watching ads. onCreate binds the views, wires both
 * adapters back to this activity as their click listener, fills the card from SessionManager and
 * then fetches the packs. A successful purchase, or an ad watch the server marks as unlocking,
 * stores premium in SessionManager and redraws the card. Every ad watch also reloads the packs so
 * the counts refresh. Each request shows the shared spinner until its response or failure arrives.
 */
package com.beltalor.runvio.premium;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltalor.runvio.R;
import com.beltalor.runvio.data.model.AdPackItem;
import com.beltalor.runvio.data.model.BuyPaidPackResponse;
import com.beltalor.runvio.data.model.PaidPackItem;
import com.beltalor.runvio.data.model.PremiumPackResponse;
import com.beltalor.runvio.data.model.WatchAdProgressResponse;
import com.beltalor.runvio.data.remote.ApiClient;
import com.beltalor.runvio.data.remote.ApiService;
import com.beltalor.runvio.premium.Adapter.AdPackAdapter;
import com.beltalor.runvio.premium.Adapter.PaidPackAdapter;
import com.beltalor.runvio.utils.SessionManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener for both adapters, so presses in either list land in onBuyPaidPack or
 * onWatchAd here.
 */
public class PremiumActivity extends AppCompatActivity
        implements PaidPackAdapter.OnPaidPackClickListener,
        AdPackAdapter.OnAdPackClickListener {

    private SessionManager sessionManager;
    private ApiService apiService;

    private RecyclerView rvPaidPacks;
    private RecyclerView rvAdUnlockPacks;
    private TextView tvPremiumStatus;
    private TextView tvPremiumExpiry;
    private View currentStatusCard;
    private View emptyPremiumLayout;
    private ProgressBar progressPremium;

    private PaidPackAdapter paidPackAdapter;
    private AdPackAdapter adPackAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_premium);

        // Pads the root view by the system bar insets, since edge-to-edge drawing would otherwise
        // place content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        apiService = ApiClient.api();

        // Order matters here: views must be found before the adapters are attached, and the
        // adapters must exist before the pack response calls submitList.
        initViews();
        setupRecyclerViews();
        updateStatusCard();
        loadPremiumPacks();
    }

    private void initViews() {
        rvPaidPacks = findViewById(R.id.rvPaidPacks);
        rvAdUnlockPacks = findViewById(R.id.rvAdUnlockPacks);
        tvPremiumStatus = findViewById(R.id.tvPremiumStatus);
        tvPremiumExpiry = findViewById(R.id.tvPremiumExpiry);
        currentStatusCard = findViewById(R.id.currentStatusCard);
        emptyPremiumLayout = findViewById(R.id.emptyPremiumLayout);
        progressPremium = findViewById(R.id.progressPremium);
    }

    private void setupRecyclerViews() {
        paidPackAdapter = new PaidPackAdapter(this);
        adPackAdapter = new AdPackAdapter(this);

        rvPaidPacks.setLayoutManager(new LinearLayoutManager(this));
        rvPaidPacks.setAdapter(paidPackAdapter);

        rvAdUnlockPacks.setLayoutManager(new LinearLayoutManager(this));
        rvAdUnlockPacks.setAdapter(adPackAdapter);
    }

    /**
     * Reads only the locally stored session, not the server, so the card shows whatever setPremium
     * last saved. Signed-out users get no card at all.
     */
    private void updateStatusCard() {
        if (!sessionManager.isLoggedIn()) {
            currentStatusCard.setVisibility(View.GONE);
            return;
        }

        currentStatusCard.setVisibility(View.VISIBLE);

        if (sessionManager.isPremiumUser()) {
            tvPremiumStatus.setText("Premium Active");
            tvPremiumExpiry.setText("Your premium access is active");
        } else {
            tvPremiumStatus.setText("Free User");
            tvPremiumExpiry.setText("Buy a pack or watch ads to unlock premium");
        }
    }

    private void loadPremiumPacks() {
        showLoading(true);

        // Signed-out users still get the pack list, with 0 sent as the user id.
        int userId = sessionManager.isLoggedIn() ? sessionManager.getUserId() : 0;

        apiService.getPremiumPacks(userId).enqueue(new Callback<PremiumPackResponse>() {
            @Override
            public void onResponse(Call<PremiumPackResponse> call, Response<PremiumPackResponse> response) {
                showLoading(false);

                // There are three checks: a 2xx status, a body, and the body's own success flag.
                // Failing any of them shows the empty layout without clearing what the adapters
                // last held.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    PremiumPackResponse data = response.body();

                    paidPackAdapter.submitList(data.getPaidPacks());
                    adPackAdapter.submitList(data.getAdPacks());

                    // The screen counts as empty only when both lists are null or empty. No paid
                    // packs but one ad pack still counts as content.
                    boolean empty =
                            (data.getPaidPacks() == null || data.getPaidPacks().isEmpty()) &&
                                    (data.getAdPacks() == null || data.getAdPacks().isEmpty());

                    showEmpty(empty);
                } else {
                    Toast.makeText(PremiumActivity.this, "   ", Toast.LENGTH_SHORT).show();
                    showEmpty(true);
                }
            }

            @Override
            public void onFailure(Call<PremiumPackResponse> call, Throwable t) {
                // A network failure also shows the empty layout, so the screen isn't left with
                // only a hidden spinner and blank lists.
                showLoading(false);
                showEmpty(true);
                Toast.makeText(PremiumActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBuyPaidPack(PaidPackItem item) {
        // This check runs before any request, so no call is made without a stored user id.
        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        apiService.buyPaidPack(sessionManager.getUserId(), item.getId())
                .enqueue(new Callback<BuyPaidPackResponse>() {
                    @Override
                    public void onResponse(Call<BuyPaidPackResponse> call, Response<BuyPaidPackResponse> response) {
                        showLoading(false);

                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // Premium is set to 1 locally and only the status card is redrawn. The
                            // pack lists are not reloaded after a purchase.
                            sessionManager.setPremium(1);
                            Toast.makeText(PremiumActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                            updateStatusCard();
                        } else {
                            Toast.makeText(PremiumActivity.this, "Failed to activate premium", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BuyPaidPackResponse> call, Throwable t) {
                        showLoading(false);
                        Toast.makeText(PremiumActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onWatchAd(AdPackItem item) {
        if (!sessionManager.isLoggedIn()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(true);

        apiService.watchAdProgress(sessionManager.getUserId(), item.getId())
                .enqueue(new Callback<WatchAdProgressResponse>() {
                    @Override
                    public void onResponse(Call<WatchAdProgressResponse> call, Response<WatchAdProgressResponse> response) {
                        showLoading(false);

                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(PremiumActivity.this, response.body().getMessage(), Toast.LENGTH_SHORT).show();

                            // The server reports whether this watch completed the pack, and only
                            // then is the local premium flag raised.
                            if (response.body().getIsUnlocked() == 1) {
                                sessionManager.setPremium(1);
                            }

                            updateStatusCard();
                            // Refetches all packs so the ad list shows the new watched count. This
                            // also reruns the empty check.
                            loadPremiumPacks();
                        } else {
                            Toast.makeText(PremiumActivity.this, "Failed to update ad progress", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<WatchAdProgressResponse> call, Throwable t) {
                        showLoading(false);
                        Toast.makeText(PremiumActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * One spinner is shared by the load, buy and watch requests, and each callback hides it on
     * both response and failure.
     */
    private void showLoading(boolean show) {
        progressPremium.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showEmpty(boolean show) {
        emptyPremiumLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
