/*
 * Fetches goods data by HTTP GET from the first argument, or a default URL when none is given,
 * then prints the response and a greeting.
 */
package com.telriza.sistertao.utils;

public class Hello {
    public static void main(String[] args) {
        /**
         * 获取商品数据
         */
        String goodsInfo = OkHttpUtil.doGet(args.length > 0 ? args[0] : "https://api.shop.example/goods/unLogin/spu/2c919458739b621d0173b9ae2b35338e", null, null, 0);
        System.out.println(goodsInfo);
        System.out.println("Hello World!~");
    }
}
