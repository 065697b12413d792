/*
 * Registration form where the user enters an ID number and phone, chooses a car type and a city
 * from fixed lists, and submits through SubmitViewModel. onCreate binds the views, then sets up
 * the spinner adapters and observes getSubmitResult. On success the observer shows a
 * non-cancelable dialog whose button opens LoginActivity with the returned result. On failure or a
 * null result it shows a toast and closes the form. A text link opens ServerActivity.
 */
package com.brilaza.twohour.mvvm.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.brilaza.twohour.mvvm.model.entity.Data;
import com.brilaza.twohour.mvvm.model.entity.Resp;

import ui.dialog.ThemedAlertDialogBuilder;
import observer.DataObserver;
import com.brilaza.twohour.R;
import app.config.UiUtils;
import app.viewmodel.SubmitViewModel;

import java.util.Arrays;
import java.util.List;

public class RegActivity extends AppCompatActivity {
	private EditText idCardInput;
	private EditText phoneInput;
	private Spinner carTypeSpinner;
	private Spinner citySpinner;
	private Button submitButton;
	private TextView serverLink;
	/**
	 * Entries for the car type spinner. ArrayAdapter renders each Data through its toString, and
	 * the key of the selected entry is what submit sends.
	 */
	private List<Data> carTypes = Arrays.asList(new Data("C1","C1小型汽车"),
			new Data("C2","C2小型自动档汽车"),
			new Data("C3","C3低速载货汽车"),
			new Data("C4","C4三轮汽车"),
			new Data("C5","C5残疾人专用小型自动挡载客汽车"),
			new Data("B1","B1中型客车"),
			new Data("B2","B2大型货车"),
			new Data("A1","A1大型客车"),
			new Data("A2","A2牵引车"),
			new Data("A3","A3城市公共汽车"),
			new Data("D", "D三轮摩托车"),
			new Data("E", "E二轮摩托车"),
			new Data("F", "F轻便摩托车"),
			new Data("M","M轮式自行机械车"),
			new Data("N","N无轨电车"),
			new Data("P","P有轨电车"));
	private ArrayAdapter<Data> carTypeAdapter;
	/**
	 * Entries for the city spinner. The first entry has no CITY code, unlike all the others.
	 */
	private List<Data> cities = Arrays.asList(new Data("", "请选择报名所属地"),
			new Data("CITY0571","杭州"),
			new Data("CITY0574","宁波"),
			new Data("CITY0577","温州"),
			new Data("CITY0575","绍兴"),
			new Data("CITY0576","台州"),
			new Data("CITY0573","嘉兴"),
			new Data("CITY0579","金华"),
			new Data("CITY0572","湖州"),
			new Data("CITY0578","丽水"),
			new Data("CITY0570","衢州"),
			new Data("CITY0580","舟山")
	);
	private ArrayAdapter<Data> cityAdapter;
	private SubmitViewModel viewModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg);
		viewModel = new ViewModelProvider(this).get(SubmitViewModel.class);
		initView();
		setupSpinnersAndObserve();
	}

	private void setupSpinnersAndObserve() {
		// Both spinners use the platform's simple item and dropdown layouts over the fixed lists
		// above.
		carTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, carTypes);
		carTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carTypeSpinner.setAdapter(carTypeAdapter);
		cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cities);
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		citySpinner.setAdapter(cityAdapter);
		// Registered in onCreate, before any submit can happen, so every result from
		// getSubmitResult reaches this callback.
		viewModel.getSubmitResult().observe(this, new DataObserver<Resp<String>>() {
			@Override
			public void onChanged(Resp<String> resp) {
				// A null result is treated as failure: a toast is shown and the form closes.
				if (resp != null) {
					if (resp.isSuccess()) {
						// The dialog cannot be dismissed by back or an outside tap, so the user
						// has to press its button to continue.
						new ThemedAlertDialogBuilder(RegActivity.this)
							.setCancelable(false).setMessage(resp.resMsg).setTitle("温馨提示")
							.setPositiveButton("确定", (dialog, which) -> navigateToLogin(resp, dialog, which))
							.create().show();
					} else {
						UiUtils.showToast(resp.resMsg);
						// Any unsuccessful response also closes the form after showing the server
						// message.
						finish();
					}
				} else {
					UiUtils.showToast("注册失败");
					finish();
				}
			}

			// Casts resp.result to String and passes it to LoginActivity as the "login" extra.
			private void navigateToLogin(Resp resp, DialogInterface dialog, int which) {
				Intent intent = new Intent(RegActivity.this, LoginActivity.class);
				intent.putExtra("login", (String) resp.result);
				startActivity(intent);
			}
		});
	}

	/**
	 * Checks run in order: ID, phone, car type, city. The first failure shows a toast and returns
	 * without submitting.
	 */
	private void onSubmit(View view) {
		String idCard = idCardInput.getText().toString().trim();
		if (idCard.length() == 0) {
			UiUtils.showToast("请输入正确的证件号码");
			return;
		}
		String phone = phoneInput.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			UiUtils.showToast("请输入手机号码");
			return;
		}
		Data carTypeData = (Data) carTypeSpinner.getSelectedItem();
		if (carTypeData == null) {
			UiUtils.showToast("请选择车型");
			return;
		}
		Data city = (Data) citySpinner.getSelectedItem();
		if (city == null || city.key == "") {
			UiUtils.showToast("请选择城市");
			return;
		}
		// Sends the keys of the chosen car type and city. The outcome arrives through the observer
		// set up in setupSpinnersAndObserve.
		viewModel.submit(idCard, phone, carTypeData.key, city.key);
	}

	private void openServerPage(View view) {
		startActivity(new Intent(this, ServerActivity.class));
	}

	private void initView() {
		idCardInput = findViewById(R.id.et_id_card);
		phoneInput = findViewById(R.id.et_phone);
		carTypeSpinner = findViewById(R.id.spinner_car_type);
		citySpinner = findViewById(R.id.spinner_city);
		submitButton = findViewById(R.id.btn_register);
		serverLink = findViewById(R.id.tv_server);
		// Click handlers are bound here, after every view has been found.
		submitButton.setOnClickListener(this::onSubmit);
		serverLink.setOnClickListener(this::openServerPage);
	}
}
