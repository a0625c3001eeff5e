package com.quanovex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's callback in tests: keeps every answer as it was sent (the modules reuse their objects). */
public class Recorder implements JSCallback {
  public final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

  @Override
  public void invoke(Object data) {
    answers.add(JSON.parse(JSON.toJSONString(data)));
  }

  @Override
  public void invokeAndKeepAlive(Object data) {
    invoke(data);
  }

  public Object next() throws InterruptedException {
    Object answer = answers.poll(20, TimeUnit.SECONDS);
    if (answer == null) {
      throw new AssertionError("no answer");
    }
    return answer;
  }

  public JSONObject nextObject() throws InterruptedException {
    return (JSONObject) next();
  }

  int nextCode() throws InterruptedException {
    return nextObject().getIntValue("code");
  }

  /**
   * The codes answered up to the given one, without the repeated packet and reply reports; the
   * progress answered on the way stays within 100.
   */
  List<Integer> codesUntil(int last) throws InterruptedException {
    List<Integer> codes = new ArrayList<>();
    for (int code = 0; code != last; ) {
      JSONObject answer = nextObject();
      code = answer.getIntValue("code");
      if (answer.getIntValue("progress") > 100) {
        throw new AssertionError("progress past 100: " + answer);
      }
      if (!codes.contains(code)) {
        codes.add(code);
      }
    }
    codes.removeAll(List.of(111));
    return codes;
  }
}
