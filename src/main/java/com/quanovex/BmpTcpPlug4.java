/*
 * Converts a run of images, each followed by an audio chunk, into per-frame binary files and
 * streams them in fixed-size packets over TCP, reporting each step to JavaScript as JSON objects
 * with a numeric code. executeBmpTcp writes the start and end files, connects, and on success
 * sends a header and hands conversion to toBmpformatData, whose thread pool writes one file per
 * frame under the cache's binTem directory. A sender thread reads the start file, each frame file
 * and the end file in that order, waiting until each is complete. After every 20 packets
 * setTcpReply waits for an acknowledgement, and its timer restarts the stream when none arrives.
 */
package com.quanovex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BmpTcpPlug4 extends WXModule {
    /**
     * mJsCallback receives every status message of a transfer task; cropJSCallback receives only
     * the crop activity's result.
     */
    private JSCallback mJsCallback,cropJSCallback;
    /**
     * totalByteCount is the payload size announced in the header and the denominator of the
     * progress percentage; sendpackNum counts acknowledged windows and goes back to 1 whenever the
     * header is sent.
     */
    private int totalByteCount,sendpackNum;
    private TcpConnect mTcpConnect;
    /**
     * One audio byte array per frame, indexed by frame number, filled in the connect callback
     * before conversion starts.
     */
    private ArrayList<byte[]> audioChunks;
    /**
     * packMaxDataLength is the payload size of each data packet and of the sender's staging
     * buffer.
     */
    private int frameAudioLength,packMaxDataLength;
    /**
     * Shared by the sender and timer threads: sendDataIndex counts packets since the last
     * acknowledgement (0 right after one, 20 forces a wait), sendIndex counts payload bytes sent
     * in the current pass, progressNum is the last reported percentage and sendErrorNum counts
     * timeouts.
     */
    private volatile int packMaxLength,sendDataIndex = 20,sendIndex = 0,progressNum = 0,sendErrorNum = 0;
    /**
     * The pending reply timeout; it is non-null while armed, so setTcpReply arms at most one at a
     * time.
     */
    private Timer timer;
    private String fileName;
    /**
     * Rejects a second concurrent task and is polled by every loop so that a stop takes effect at
     * the next check.
     */
    private volatile boolean isExecute = false;//任务执行状态
    /**
     * Crop and mirror settings from the request; null or empty makes each conversion task use its
     * own 672-pixel default.
     */
    private JSONObject cropInfo;
    /**
     * File the sender is on: -1 is the start file, 0 to frameCount-1 the frame files, frameCount
     * the end file; the timeout sets -2 to make the sender restart.
     */
    private volatile int binIndex = -1;


    /**
     * 停止任务
     */
    @JSMethod(uiThread = false)
    public void stopExecute(){
        // Clearing the flag first makes the sender, reply and conversion loops leave at their next
        // check.
        isExecute = false;
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // Only with a task callback: the 302 reply, disconnect and file cleanup run 200 ms later,
        // after the polling loops have had that long to see the cleared flag.
        if (mJsCallback != null) {
            /* 延迟回调并断开连接 */
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    JSONObject ret = new JSONObject();
                    ret.put("code", 302);
                    ret.put("msg", "任务已停止");
                    mJsCallback.invoke(ret);
                    if(mTcpConnect != null){
                        mTcpConnect.disconnect();
                    }
                    deleteBinFile();
                }
            }, 200);
        }
    }

    @JSMethod(uiThread = false)
    public void openImageOrVideoCrop(JSONObject data,JSCallback jsCallback){
        // The callback is stored before the path check, so an empty path returns without any
        // reply.
        cropJSCallback = jsCallback;
        String filePath = data.getString("filePath");
        if(TextUtils.isEmpty(filePath)) return;
        filePath = filePath.replace("file://","");
        String fileName = data.getString("fileName");
        // Request code 10023 ties the activity's result back to onActivityResult.
        Intent intent = new Intent(mWXSDKInstance.getContext(), CropVideoActivity.class);
        intent.putExtra("filePath",filePath);
        intent.putExtra("fileName",fileName);
        ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent, 10023);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result of the crop activity is handled; it arrives as JSON text in the
        // "datas" extra and is parsed before being passed to the crop callback.
        if (requestCode == 10023 && resultCode == Activity.RESULT_OK) {
            Bundle bundle= data.getExtras();
            String showTxt =bundle.getString("datas");
            Log.e("onActivityResult","=="+"datas="+showTxt);
            if(cropJSCallback != null){
                cropJSCallback.invoke(JSONObject.parse(showTxt));
            }
        }
    }

    /*
     * 版本号
     * */
    @JSMethod(uiThread = false)
    public void getVersion(JSCallback jsCallback) {
        // Fixed version string, returned once.
        jsCallback.invoke("3.1.0");
    }

    /*
     * bmp转换
     * inputPath 图片的路径
     * APar 硬件配置数据
     * Line APar 硬件配置数据
     * Light APar 硬件配置数据
     * DataBit APar 硬件配置数据
     * ip TCP服务器ip
     * port TCP服务器端口
     * */
    @JSMethod(uiThread = false)
    public void executeBmpTcp(JSONObject data, JSCallback jsCallback) {
        // type 1 appends zero padding to each frame; type 2 reads numbered images from the
        // inputPath directory, while any other value uses inputPath as the image for every frame.
        int type = data.getIntValue("type");
        String inputPath = data.getString("inputPath");
        String audioFile = data.getString("audioFile");
        String ip = data.getString("ip");
        int port = data.getIntValue("port");
        JSONObject param = data.getJSONObject("APar");

        JSONObject ret = new JSONObject();
        // Validation errors keep the callback alive and are checked before the busy flag, so they
        // are reported even while a task runs.
        if(TextUtils.isEmpty(ip)){
            ret.put("code",101);
            ret.put("msg","ip 不能为空");
            jsCallback.invokeAndKeepAlive(ret);
            return;
        }else if(port <= 0){
            ret.put("code",102);
            ret.put("msg","端口 不正确");
            jsCallback.invokeAndKeepAlive(ret);
            return;

        }
        // A call while a task runs returns without any callback.
        if(isExecute) return;
        isExecute = true;
        mJsCallback = jsCallback;
        fileName = param.getString("FileName");
        int frameCount = param.getIntValue("FrameCount");
        frameAudioLength = param.getIntValue("FrameAuidoLength");
        int line = param.getIntValue("Line");//从硬件配置获取(硬件配置数据字段)
        int light = param.getIntValue("Light");//从硬件配置获取(硬件配置数据字段)
        int dataBit = param.getIntValue("DataBit");//从硬件配置获取(硬件配置数据字段)
        cropInfo = data.getJSONObject("cropInfo");//裁剪信息
        packMaxLength = param.getIntValue("PackMaxLength");//从硬件配置获取(硬件配置数据字段)
        packMaxDataLength = param.getIntValue("PackMaxDataLength");//从硬件配置获取(硬件配置数据字段)
        int voxelRatio = 2;//宽度除以2
        int binPackDataSizeLength = line * (light / voxelRatio) * 3 * dataBit / 8 ;//(bin生成的大小) .bin文件的大小，（长度*宽*3（rgb）*位深ColorDepth/8）
        // With that 6000, frameAudioLength 1000 and 10 frames this is 70000, to which the optional
        // padding, the end file and the start file are added below.
        totalByteCount =(frameAudioLength + binPackDataSizeLength) * frameCount;
        if(type == 1){
            // Type 1 appends 19 * 1600 zero bytes to each frame file.
            totalByteCount = totalByteCount + 19 * 1600 * frameCount;
        }
        // Counts the end file's 180 * 160 zero bytes, written to end.bin below.
        totalByteCount = totalByteCount + 180 * 160;

        /* 生成 180 帧无效数据包数据（结束数据） */
        byte[] valueBuf = new byte[180 * 160];

        /* 生成起始数据包数据 */
        byte[] ysth = BitmapUtil.ysthData(light / voxelRatio, dataBit);
        totalByteCount = totalByteCount + ysth.length;

        // Clears a previous task's files first, because the sender treats any existing file of
        // sufficient length as ready.
        deleteBinFile();
        String localStorage = mWXSDKInstance.getContext().getExternalCacheDir().getPath();
        File binDir = new File(localStorage + "/binTem");
        if (!binDir.exists()) {
            binDir.mkdir();
        }
        String ysthPath = localStorage + "/binTem/ysth.bin";
        // A write failure is only printed; the sender finds files by existence and length.
        try (FileOutputStream outStream = new FileOutputStream(ysthPath)) {
            outStream.write(ysth);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String endPath = localStorage + "/binTem/end.bin";
        try (FileOutputStream outStream = new FileOutputStream(endPath)) {
            outStream.write(valueBuf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //连接TCP服务器
        ret.put("code",103);
        ret.put("msg",ip+":"+port+" 正在连接TCP服务器...");
        jsCallback.invokeAndKeepAlive(ret);
          TcpConnect.connectState state = new TcpConnect.connectState() {
            @Override
            public void state(boolean isConnect, String errMsg) {
                // On a fast connect this runs before mTcpConnect is assigned below: wait for it.
                synchronized (BmpTcpPlug4.this) { }
                if(isConnect){
                    ret.put("code",104);
                    ret.put("msg",ip+":"+port+" TCP连接成功");
                    jsCallback.invokeAndKeepAlive(ret);

                    //向TCP发送向硬件再确定的这条数据
                    byte[] header = Util.setBufHardZWithFileName(fileName, totalByteCount);
                    try {
                        //转成16进制显示发送的字符串
                        StringBuilder sb = new StringBuilder();
                        for (byte b : header) {
                            sb.append(String.format("%02X ", b));
                        }

                        sendpackNum = 1;
                        JSONObject object=new JSONObject();
                        object.put("code",110);
                        object.put("msg","第"+sendpackNum+"次APP发送包序数:1 数据长度:"+header.length);
                        object.put("hex",sb.toString().trim());
                        mJsCallback.invokeAndKeepAlive(object);

                        /* 向发送数据 */
                        if(mTcpConnect.getOutputStream() != null){
                            mTcpConnect.getOutputStream().write(header);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    //发送数据
                    audioChunks = new ArrayList<>();
                    // Must give one entry per frame, since each conversion task appends
                    // audioChunks.get(index) to its image.
                    AudioTools.setAudioData(audioFile, frameAudioLength, frameCount, audioChunks);

                    /* 矩阵换圆 遮罩效果映射坐标 */
                    ArrayList<int[]> matrixConversionCircle = Util.mapArrayWithLine(line, light);
                    // Blocks this thread until every frame file is written or the task fails;
                    // sending runs meanwhile on the sender thread.
                    toBmpformatData(frameCount,type, inputPath, line, light, matrixConversionCircle, dataBit, false);
                }else {
                    // Code 105 uses invoke as the final message; the already running sender thread
                    // then sees isExecute false and returns without sending.
                    ret.put("code",105);
                    ret.put("msg",ip+":"+port+" TCP连接失败:"+errMsg);
                    jsCallback.invoke(ret);

                    //重置发送数据状态
                    isExecute = false;
                    if(timer != null){
                        timer.cancel();
                        timer = null;
                    }
                    mTcpConnect.disconnect();
                }
            }
        };
        // Assigning under the lock pairs with the empty synchronized block in the callback, so the
        // callback sees the assigned connection.
        synchronized (this) {
            mTcpConnect = new TcpConnect(ip,port,state);
        }

        //发送数据
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                binIndex = -1;
             //包数据
                byte[] valueBuf = new byte[packMaxDataLength];

                long start = System.currentTimeMillis();
                //已发送包计数，初始为20以便先等待回复
                sendDataIndex = 20;
                sendIndex = 0;
                progressNum = 0;
                sendErrorNum = 0;
                // Fill level of valueBuf; packets are cut across file boundaries, so one packet
                // can hold the end of one file and the start of the next.
                int bufStartIndex = 0;

                //依次读取 ysth.bin、各帧 bin 和 end.bin
                while (binIndex <= frameCount) {
                   //如果执行任务为false 则跳出循环
                    if(!isExecute)  break;
                    //sendDataIndex 大于等于20时等待TCP服务器回复
                    if(sendDataIndex >= 20 && binIndex == -1){
                        setTcpReply();
                        // A timeout during this wait sets -2: start again from ysth.bin.
                        if(binIndex == -2){
                            binIndex = -1;
                        }
                    }
                    String localStorage = mWXSDKInstance.getContext().getExternalCacheDir().getPath();
                    String binPath = localStorage + "/binTem";
                    // Entering the start file, on the first pass or a restart, discards any
                    // partial packet and resets the byte count and progress.
                    if (binIndex == -1) { // 文件路径
                        valueBuf = new byte[packMaxDataLength];
                        bufStartIndex = 0;
                        sendIndex = 0;
                        progressNum = 0;
                        binPath = binPath + "/ysth.bin";
                    } else if (binIndex < frameCount) {
                        binPath = binPath + "/" +  binIndex + ".bin";
                    } else if (binIndex == frameCount) {
                        binPath = binPath + "/end.bin";
                    }

                    // 读取文件内容
                    File file = new File(binPath);
                    // A missing or short file leaves binIndex unchanged, so the loop polls the
                    // same path until conversion finishes it. Example: 6000 image bytes, type 1
                    // and 1000 audio bytes mean a frame file counts only from 6000 + 30400 + 1000
                    // = 37400 bytes.
                    if (file.exists()) {
                        if (binIndex == -1 || binIndex == frameCount) {
                            if (file.length() < 10) {
                                continue;
                            }
                        } else {
                            // A frame file is complete with its image part, type 1's padding and
                            // its audio.
                            if (file.length() < binPackDataSizeLength + (type == 1 ? 19 * 1600 : 0) + frameAudioLength) {
                                continue;
                            }
                        }

                        // 读取文件内容
                        try (FileInputStream inputStream = new FileInputStream(binPath)) {
                            byte[] buffer = new byte[packMaxDataLength];
                            int bytesRead;

                            // Each read returns at most packMaxDataLength bytes.
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                if(!isExecute){
                                    inputStream.close();
                                    return;
                                }
                                // A timeout during a wait in this file set -2: reading stops, and
                                // the increment below turns -2 into -1 so the next pass starts
                                // again at the start file.
                                if(binIndex == -2) {
                                    inputStream.close();
                                    break;
                                }
                                for (int i = 0; i < bytesRead; i++) {
                                    if(binIndex == -2) {
                                        break;
                                    }
                                    valueBuf[bufStartIndex++] = buffer[i];
                                    //达到发送数据包的 packMaxDataLength 最大长度后从这里发送
                                    if (bufStartIndex == packMaxDataLength && mTcpConnect.getOutputStream() != null) {
                                        // A failed write jumps to the catch below, which prints it
                                        // and moves on to the next file.
                                        mTcpConnect.getOutputStream().write(Util.setBufZWithData(valueBuf, 0));
                                        sendDataIndex += 1;
                                        sendIndex += packMaxDataLength;
                                        JSONObject object=new JSONObject();
                                        object.put("code",110);
                                        object.put("msg","第"+sendpackNum+"次APP发送包序数:"+sendDataIndex+" 数据长度:"+valueBuf.length);
                                        mJsCallback.invokeAndKeepAlive(object);
                                        //sendDataIndex 大于等于20时等待TCP服务器回复
                                        if(sendDataIndex >= 20){
                                            setTcpReply();
                                        }
                                        bufStartIndex = 0;
                                    }
                                }
                            }

                        } catch (IOException e) {
                            System.err.println("读取文件时出错: " + binPath);
                            e.printStackTrace();
                        }

                        // Advances only after the whole file is read or a restart broke off the
                        // read.
                        binIndex += 1;
                    }
                }



                // A stopped task sends nothing more; whoever stopped it does the callback and
                // cleanup.
                if(!isExecute) return;
                //需要发送多余包实际长度没有达到 packMaxDataLength 的数据
                if(bufStartIndex > 0){
                    try {
                        if(mTcpConnect.getOutputStream() != null){
                            mTcpConnect.getOutputStream().write(Util.setBufZWithData(valueBuf, 0));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //发送3个空数据包
                for (int i = 0; i < 3; i++) {
                    byte[] emptyPack = new byte[packMaxDataLength];
                    try {
                        if(mTcpConnect.getOutputStream() != null){
                            mTcpConnect.getOutputStream().write(Util.setBufZWithData(emptyPack, 0));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (i < 2) {
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }


                JSONObject ret = new JSONObject();

                //上面如果没有达到100%,执行完了,主动设置为100%
                if(progressNum < 100 && progressNum > 90){
                    ret.put("code",201);
                    ret.put("msg","图片数据发送进度");
                    ret.put("progress",100);
                    mJsCallback.invokeAndKeepAlive(ret);
                }

                //发送完了
                long end = System.currentTimeMillis();
                // Whole seconds since the sender started, by integer division.
                long time = (end - start) / 1000;
                JSONObject object=new JSONObject();
                object.put("code",200);
                object.put("msg","数据发送完成");
                object.put("time","本次用时:"+time+"秒");
                // Code 200 uses invoke as the final message of the task.
                mJsCallback.invoke(object);

                mTcpConnect.disconnect();
                isExecute = false;
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
                deleteBinFile();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    //删除临时bin文件
    private void deleteBinFile() {
        // Deletes the files directly inside binTem but keeps the directory; a missing or
        // unlistable directory is ignored.
        String localStorage = mWXSDKInstance.getContext().getExternalCacheDir().getPath();
        localStorage = localStorage + "/binTem";
        File directory = new File(localStorage);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    //接收TCP服务器返回
    private void setTcpReply(){
        // Polls until an acknowledgement sets sendDataIndex to 0 or the task stops; a timeout sets
        // it back to 20, so the loop keeps waiting for the reply to the resent header.
        while (sendDataIndex != 0){
            if(!isExecute) break;

            // A fresh zero-filled buffer each poll, so an empty read leaves no old reply behind.
            byte[] replyData = new byte[1024];
            try {
                if(mTcpConnect.getInputStream() != null){
                    // Reads only what is already buffered, at most 1024 bytes, so an empty poll
                    // returns at once and leaves the buffer zero-filled.
                    mTcpConnect.getInputStream().read(replyData, 0, Math.min(mTcpConnect.getInputStream().available(), replyData.length));
                }
            } catch (IOException e) {
            }

            String result = null;
            try {
                // Unread zero bytes become NUL characters, which the filter below removes.
                result = new String(replyData, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Keeps only printable ASCII from 0x20 to 0x7E, so an empty poll yields an empty
            // string and no message.
            String strRes = result.replaceAll("[^\\x20-\\x7E]", "");
            //确认回复，未收到时为空
            String replyRes = "";

            if(!TextUtils.isEmpty(strRes)){
                JSONObject ret = new JSONObject();
                ret.put("code",111);
                ret.put("msg","TCP服务器回复:"+strRes);
                mJsCallback.invokeAndKeepAlive(ret);


                //检查第6到13位是否为 DEJffff，有的话则去执行后面的操作。
                String ack = strRes.length() >= 13 ? strRes.substring(6, 13) : "";
                if(ack.equals("DEJffff")){
                    //重置回复索引，以便下一次发送
                    sendDataIndex = 0;
                    sendpackNum = sendpackNum + 1;
                    //清除超时返回
                    if(timer != null){
                        timer.cancel();
                        timer = null;
                    }
                    replyRes = strRes;
                }
            }


           //没有收到确认回复，继续执行超时检测 timer
           if(TextUtils.isEmpty(replyRes)){

                // Without an acknowledgement a single 6-second timeout is armed; polling goes on
                // until an acknowledgement cancels it or it fires.
                if(timer == null){
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A timeout firing after the task stopped does nothing.
                            if(!isExecute) return;

                            Log.e("BmpTcp","发送数据超时，TCP服务器无回复..sendIndex."+sendIndex);
                            JSONObject ret = new JSONObject();
                            ret.put("code",108);
                            ret.put("msg","发送数据超时，TCP服务器无回复...");
                            mJsCallback.invokeAndKeepAlive(ret);
                            Log.e("BmpTcp","重发数据");
                            // sendDataIndex 20 keeps the running setTcpReply loop waiting, and
                            // binIndex -2 makes the sender drop its file and restart from the
                            // start file once the resent header is acknowledged.
                            sendDataIndex = 20;
                            sendIndex = 0;
                            binIndex = -2;

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }



                            ret.put("code",109);
                            ret.put("msg","正在进行第"+(sendErrorNum+1)+"次重新发送数据...");
                            mJsCallback.invokeAndKeepAlive(ret);

                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }

                            // Same header as the first one, so the receiver sees the transfer
                            // begin again.
                            byte[] header = Util.setBufHardZWithFileName(fileName, totalByteCount);
                            try {
                                sendpackNum = 1;
                                ret.put("code",110);
                                ret.put("msg","第"+sendpackNum+"次APP发送包序数:1 数据长度:"+header.length);
                                mJsCallback.invokeAndKeepAlive(ret);



                                /* 向发送数据 */
                                if(mTcpConnect.getOutputStream() != null){
                                    mTcpConnect.getOutputStream().write(header);
                                }

                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    throw new RuntimeException(e);
                                }

                            } catch (IOException e) {
                                // A failed header write ends the task with 203 and full cleanup.
                                Log.e("BmpTcp","=vv==TCP 服务器已断开==");
                                ret.put("code",203);
                                ret.put("msg","TCP 服务器已断开 任务已终止");
                                mJsCallback.invoke(ret);

                                isExecute = false;
                                mTcpConnect.disconnect();
                                if(timer != null){
                                    timer.cancel();
                                    timer = null;
                                }
                                deleteBinFile();
                                return;
                            }

                            //5次失败
                            if(sendErrorNum >= 5){
                                ret.put("code",203);
                                ret.put("msg","TCP 服务器无回复,5次超时无响应任务已终止");
                                mJsCallback.invoke(ret);
                                isExecute = false;
                                sendErrorNum = 0;
                                mTcpConnect.disconnect();
                                if(timer != null){
                                    timer.cancel();
                                    timer = null;
                                }

                                deleteBinFile();
                                return;
                            }else {
                                sendErrorNum = sendErrorNum + 1;
                                // Clearing timer lets the next poll without an acknowledgement arm
                                // a new timeout.
                                timer = null;
                            }
                        }
                    }, 6000);

                }
            }else {
                //发送进度
                float progressRate = (float) (sendIndex * 1.0 / totalByteCount);
                int progress = Math.round(progressRate * 100);
                if(progressNum != progress){
                    progressNum = progress;
                    JSONObject ret = new JSONObject();
                    ret.put("code",201);
                    ret.put("msg","图片数据发送进度");
                    ret.put("progress",progress);
                    mJsCallback.invokeAndKeepAlive(ret);
                }
            }
        }
    }


    /*
     * 生成文件 bin 数据
     * type  2：按序号从目录读取图片  1：每帧图片数据后追加空数据
     * imagePath 图片路径
     * line 硬件(从硬件配置获取)
     * light 硬件(从硬件配置获取)
     * matrixConversionCircle 转成圆的坐标数组
     * colorDepth 位深
     * rewrite 是否重新转化（未使用）
     * */
    private void toBmpformatData(int frameCount,int type, String imagePath, int line, int light, ArrayList<int[]> matrixConversionCircle, int colorDepth, boolean rewrite) {
        // 线程数根据cpu核数
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // 子线程提交的返回值（当前也就是图片转换为数组格式后）接收
        CompletionService<byte[]> completionService = new ExecutorCompletionService<>(executor);
        //任务列表
        List<Future<byte[]>> tasks = new ArrayList<>();

        /* 图片转 Byte 工具初始化 */
        BitmapUtil bitmapUtil = new BitmapUtil(line, light / 2, colorDepth);
        //线程任务提交
        for (int i = 0; i < frameCount; i++) {
            String imagePathTemp = null;
            // type 2 builds each name from i + 1 through Util.addZeroWithBit.
            if(type == 2){
                String addZeroWithInt = Util.addZeroWithBit(5, i + 1);
                imagePathTemp = imagePath + "/_" + addZeroWithInt + ".jpg";
            }else {
                imagePathTemp = imagePath;
            }
            File file = new File(imagePathTemp);

            final int index = i;
            // The first missing image aborts with 204 at once and also stops tasks already
            // submitted.
            if (file.exists()) {
                tasks.add(completionService.submit(new Callable<byte[]>() {
                    @Override
                    public byte[] call() throws Exception {
                        // An image that fails to decode or a missing audio chunk throws: no frame
                        // file, and the collector below answers 204.
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        Bitmap croppedBitmap;
                        // Without a cropInfo each frame fills a default of its own: frames are
                        // converted in parallel, and a shared one could be read half-filled.
                        if (cropInfo != null && cropInfo.size() > 0) {
                            croppedBitmap = cropToBitmap(cropInfo, bitmap);
                        } else {
                            JSONObject cropInfo = new JSONObject();
                            cropInfo.put("bottom", 672);
                            cropInfo.put("left", 0);
                            cropInfo.put("right", 672);
                            cropInfo.put("top", 0);
                            cropInfo.put("symmetryX", 1);
                            cropInfo.put("symmetryY", 1);
                            cropInfo.put("scaleX", 1);
                            cropInfo.put("scaleY", 1);
                            cropInfo.put("finalWidth", 672);
                            croppedBitmap = cropToBitmap(cropInfo, bitmap);
                        }
                        byte[] bytes;
                        // The 19 * 1600 = 30400 zero bytes sit between the image and the audio,
                        // matching the sender's expected frame length.
                        if(type == 1){
                            byte[] padding = new byte[19*1600];
                            byte[] imageBytes = bitmapUtil.bitmapToBytes(croppedBitmap, mWXSDKInstance.getContext());
                            byte[] paddedBytes = new byte[imageBytes.length + padding.length];
                            System.arraycopy(imageBytes, 0, paddedBytes, 0, imageBytes.length);
                            System.arraycopy(padding, 0, paddedBytes, imageBytes.length, padding.length);
                            bytes = paddedBytes;
                        }else {
                            bytes = bitmapUtil.bitmapToBytes(croppedBitmap, mWXSDKInstance.getContext());
                        }
                        // cropToBitmap has already recycled the decoded bitmap, so this check
                        // skips it.
                        if(!bitmap.isRecycled()){
                            bitmap.recycle();
                        }
                        if(!croppedBitmap.isRecycled()){
                            croppedBitmap.recycle();
                        }

                        String localStorage = mWXSDKInstance.getContext().getExternalCacheDir().getPath();
                        String path = localStorage + "/binTem" + "/" + index + ".bin";

                        // Frame file layout: image bytes, optional padding, then this frame's
                        // audio chunk.
                        byte[] audioByte = audioChunks.get(index);
                        /* 用于存储合并结果的新数组 */
                        byte[] finalBytes = new byte[bytes.length + audioByte.length];
                        /* 复制第一个数组到新数组 */
                        System.arraycopy(bytes, 0, finalBytes, 0, bytes.length);
                        /* 复制第二个数组到新数组 */
                        System.arraycopy(audioByte, 0, finalBytes, bytes.length, audioByte.length);
                        // 写入文件
                        try (FileOutputStream outStream = new FileOutputStream(path)) {
                            // A write failure is only printed and the task still ends normally.
                            outStream.write(finalBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // The result is never used; get() in the collector only surfaces a task's
                        // exception.
                        return null;
                    }
                }));
            } else {
                //图片不存在，终止任务
                Log.e("BmpTcp", "图片数据不正确,有空数据，本次任务已终止");
                stopWithBadImage(executor);
                return;
            }
        }

        //任务列表依次执行 返回值
        for (int i = 0; i < frameCount; i++) {
            try {
                if(!isExecute){
                    executor.shutdownNow();
                    return;
                }

                // ExecutionException wraps whatever a conversion task threw.
                completionService.take().get();
            } catch (ExecutionException e) {
                //帧数据生成失败，终止任务
                e.printStackTrace();
                stopWithBadImage(executor);
                return;
            } catch (InterruptedException e) {
                // An interrupted take is printed and the loop goes on to the next count.
                e.printStackTrace();
            }
        }
        Log.e("BmpToByte", "====全部图片数据转换完成====");
        JSONObject ret = new JSONObject();
        ret.put("code",106);
        ret.put("msg","全部图片数据转换完成");
        mJsCallback.invokeAndKeepAlive(ret);
        // All tasks have completed here; shutdown lets the pool threads end.
        executor.shutdown();
    }

    //图片数据不正确，终止任务并停止转换线程
    private void stopWithBadImage(ExecutorService executor) {
        // Final 204 message, then disconnect, file deletion and shutdownNow, which interrupts
        // conversions still running.
        JSONObject ret = new JSONObject();
        ret.put("code", 204);
        ret.put("msg", "图片数据不正确,检查图片路径是否正确,本次任务已终止");
        mJsCallback.invoke(ret);
        isExecute = false;
        mTcpConnect.disconnect();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        deleteBinFile();
        executor.shutdownNow();
    }

    private Bitmap cropToBitmap(JSONObject cutInfo, Bitmap source) {
        int bottom = cutInfo.getIntValue("bottom");
        int left = cutInfo.getIntValue("left");
        int top = cutInfo.getIntValue("top");
        int right = cutInfo.getIntValue("right");
        int symmetryX = cutInfo.getIntValue("symmetryX");
        int symmetryY = cutInfo.getIntValue("symmetryY");
        float scaleX = cutInfo.getFloatValue("scaleX");
        float scaleY = cutInfo.getFloatValue("scaleY");
        int finalWidth = cutInfo.getIntValue("finalWidth");

        final Matrix matrix = new Matrix();
        // Identity matrix with symmetryX and symmetryY on the scale diagonal, so -1 mirrors that
        // axis.
        float[] matrixArray = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        matrixArray[Matrix.MSCALE_X] = symmetryX;
        matrixArray[Matrix.MSCALE_Y] = symmetryY;
        matrix.setValues(matrixArray);
        // Maps the source width and height to finalWidth, times scaleX and scaleY. Example: a 1344
        // by 1008 source with finalWidth 672 and scales 1 gives factors 0.5 and about 0.667, about
        // 672 by 672.
        matrix.postScale(1f / ((float) source.getWidth() / finalWidth) * scaleX, 1f / ((float) source.getHeight() / finalWidth) * scaleY);

        // filter true smooths the scaling.
        Bitmap transformedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Target rectangle in output coordinates; the default 0, 0, 672, 672 fills the whole
        // output.
        Rect cutRegion = new Rect(left, top, right, bottom);
        Bitmap bitmap = circleBitmap(cutRegion, transformedBitmap, finalWidth);

        // Recycles the caller's bitmap too, so callers must not use source after this call.
        if (!source.isRecycled()) {
            source.recycle();
        }

        if (!transformedBitmap.isRecycled()) {
            transformedBitmap.recycle();
        }

        return bitmap;
    }



    private Bitmap circleBitmap(Rect cutRegion, Bitmap bitmap, int diameter) {
        // Square output of diameter pixels; everything outside the circle stays transparent.
        Bitmap output = Bitmap.createBitmap(diameter, diameter,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setColor(Color.BLACK);
        // 画圆形遮罩
        canvas.drawARGB(0, 0, 0, 0);
        // Example: diameter 672 gives center (336, 336) and radius 336.
        canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);


        // SRC_IN keeps the next drawing only where the circle is opaque, which clips the image to
        // the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // A null source rectangle stretches the whole bitmap into cutRegion.
        canvas.drawBitmap(bitmap, null, cutRegion, paint);
        return output;
    }

    @Override
    public void onActivityDestroy() {
        // A running task is stopped first; file deletion runs off the calling thread.
        if(isExecute){
            stopExecute();
        }
        // Deletion runs even with no task running; after a stop it can run alongside stopExecute's
        // delayed cleanup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deleteBinFile();
            }
        }).start();
    }
}
